/*
 * Checks PrintStream line ends, autoflush and error flag, OutputStream's array writes, and
 * OutputStreamWriter buffering through a named encoding. Sink records bytes and flush calls and
 * can be set to fail.
 */
package hosted;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import org.junit.Test;

public class OutputStreamsTest {

    /** Counts flushes and fails every write once broken. */
    static class Sink extends OutputStream {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int flushes;
        boolean broken;

        public void write(int b) throws IOException {
            if (broken) {
                throw new IOException("broken");
            }
            bytes.write(b);
        }

        public void flush() {
            flushes++;
        }
    }

    @Test
    public void printStreamEndsLinesWithCrLfAndAutoflushes() {
        Sink sink = new Sink();
        // Autoflush is on, so println flushes but a bare print does not.
        PrintStream p = new PrintStream(sink, true);
        p.print(12);
        assertEquals(0, sink.flushes);
        p.println("on");
        // A null object prints as "null", and each println ends with CR LF.
        p.println((Object) null);
        assertEquals("12on\r\nnull\r\n", sink.bytes.toString());
        assertTrue(sink.flushes > 0);
        assertFalse(p.checkError());
    }

    @Test
    public void aFailedWriteSetsTheErrorFlag() {
        Sink sink = new Sink();
        sink.broken = true;
        PrintStream p = new PrintStream(sink);
        // PrintStream catches the IOException and sets its error flag instead of throwing.
        p.print("x");
        assertTrue(p.checkError());
    }

    @Test
    public void writingAnArrayToAClosedStreamFails() throws Exception {
        Sink sink = new Sink();
        sink.close();
        // After close, an empty array still passes, but a one-byte array throws.
        sink.write(new byte[0]);
        try {
            sink.write(new byte[] {1});
            fail();
        } catch (IOException expected) {
        }
        try {
            // Offset 1 plus length 2 runs past the end of a two-byte array.
            new Sink().write(new byte[2], 1, 2);
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void writerConvertsThroughTheNamedEncoding() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStreamWriter w = new OutputStreamWriter(bytes, "ISO8859_1");
        assertEquals("ISO8859_1", w.getEncoding());
        w.write("caf\u00e9");
        // The writer buffers, so nothing reaches the stream until close; é then becomes the single
        // byte 0xE9.
        assertEquals(0, bytes.size());
        w.close();
        assertArrayEquals(new byte[] {'c', 'a', 'f', (byte) 0xE9}, bytes.toByteArray());
    }
}
