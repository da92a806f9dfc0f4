/*
 * Checks how LineNumberReader counts CR, LF and CR LF terminators, including across marks and
 * across calls that read into arrays. A CR LF pair must count as one line whether it is read char
 * by char or split between chunks.
 */
package hosted;

import static org.junit.Assert.*;

import java.io.LineNumberReader;
import java.io.StringReader;
import org.junit.Test;

public class LineNumberReaderTest {

    @Test
    public void countsEachTerminatorOnce() throws Exception {
        LineNumberReader r = new LineNumberReader(new StringReader("a\r\nb\rc\nd"));
        StringBuilder read = new StringBuilder();
        for (int c = r.read(); c != -1; c = r.read()) {
            read.append((char) c);
        }
        // Single-char reads turn each of the three terminators into one \n.
        assertEquals("a\nb\nc\nd", read.toString());
        assertEquals(3, r.getLineNumber());

        r = new LineNumberReader(new StringReader("x\ny\nz\n"));
        r.readLine();
        r.mark(10);
        assertEquals("y", r.readLine());
        assertEquals(2, r.getLineNumber());
        r.reset();
        // reset brings the line count back to its value at the mark.
        assertEquals(1, r.getLineNumber());
    }

    @Test
    public void resetRestoresTheCharBeforeTheMark() throws Exception {
        LineNumberReader r = new LineNumberReader(new StringReader("x\r\ny"));
        r.read();
        r.read();
        // The \r was just read, so the next \n must still be skipped, and reset has to restore
        // that state too.
        r.mark(10);
        r.read();
        r.reset();
        assertEquals('y', r.read());
        assertEquals(1, r.getLineNumber());
    }

    @Test
    public void aPairEndingTheChunkCountsOnce() throws Exception {
        LineNumberReader r = new LineNumberReader(new StringReader("a\r\nb\n"));
        char[] chunk = new char[3];
        // The three chars end with the full pair, which is counted once; the next chunk's \n
        // brings the count to 2.
        assertEquals(3, r.read(chunk, 0, 3));
        assertEquals(1, r.getLineNumber());
        assertEquals(2, r.read(chunk, 0, 3));
        assertEquals(2, r.getLineNumber());
    }

    @Test
    public void aPairSplitBetweenChunksCountsOnce() throws Exception {
        LineNumberReader r = new LineNumberReader(new StringReader("a\r\nb"));
        char[] chunk = new char[2];
        // The \r ends the first chunk and the \n starts the second, and together they still make
        // one line.
        r.read(chunk, 0, 2);
        r.read(chunk, 0, 2);
        assertEquals(1, r.getLineNumber());
    }
}
