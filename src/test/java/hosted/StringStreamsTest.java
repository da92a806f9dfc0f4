/*
 * Checks StringReader reading, mark, reset and skip, StringWriter appends, and that a closed
 * reader throws on read.
 */
package hosted;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import org.junit.Test;

public class StringStreamsTest {

    @Test
    public void readerAndWriter() throws Exception {
        StringReader r = new StringReader("relay");
        assertEquals('r', r.read());
        r.mark(0);
        char[] buf = new char[8];
        // The mark sits after r, so this read gets the four remaining characters elay and reset
        // returns there.
        assertEquals(4, r.read(buf, 0, 8));
        assertEquals(-1, r.read());
        r.reset();
        assertEquals(2, r.skip(2));
        assertEquals('a', r.read());

        StringWriter w = new StringWriter();
        w.write("on ");
        // Writes three characters from offset 1, which is off.
        w.write("xoffx", 1, 3);
        w.write('!');
        assertEquals("on off!", w.toString());
    }

    @Test
    public void aClosedReaderFails() {
        StringReader r = new StringReader("x");
        r.close();
        try {
            r.read();
            fail();
        } catch (IOException expected) {
        }
    }
}
