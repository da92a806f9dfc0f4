/*
 * Checks piped byte and char streams: data passing through, end of stream after the writer closes,
 * one connection per pipe, and blocked reads and writes woken when the other end closes from
 * another thread.
 */
package hosted;

import static org.junit.Assert.*;

import java.io.Closeable;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import org.junit.Test;

public class PipedStreamsTest {

    @Test
    public void bytesPassThroughAndEndWhenTheWriterCloses() throws Exception {
        PipedInputStream in = new PipedInputStream();
        PipedOutputStream out = new PipedOutputStream(in);
        out.write(new byte[] {1, 2, (byte) 0xFF});
        assertEquals(3, in.available());
        assertEquals(1, in.read());
        byte[] rest = new byte[2];
        assertEquals(2, in.read(rest, 0, 2));
        // The third byte reads back as (byte) 0xFF and is not lost as a -1 end marker.
        assertEquals((byte) 0xFF, rest[1]);
        out.close();
        // Once the writer is closed and the pipe is drained, read returns -1.
        assertEquals(-1, in.read());
    }

    @Test
    public void aFullPipeHasItsWholeSizeAvailable() throws Exception {
        PipedInputStream in = new PipedInputStream();
        PipedOutputStream out = new PipedOutputStream(in);
        out.write(new byte[1024]);
        assertEquals(1024, in.available());
        in.read();
        out.write(9);
        // After one read and one write the buffer has wrapped round but is full again, so all 1024
        // bytes count as available.
        assertEquals(1024, in.available());
    }

    @Test
    public void readingAClosedPipeFails() throws Exception {
        PipedInputStream in = new PipedInputStream(new PipedOutputStream());
        in.close();
        try {
            in.read();
            fail();
        } catch (IOException expected) {
        }
    }

    @Test(expected = IOException.class)
    public void aPipeConnectsOnce() throws Exception {
        // out is already connected, so connecting a second input throws.
        PipedOutputStream out = new PipedOutputStream(new PipedInputStream());
        new PipedInputStream(out);
    }

    @Test
    public void charactersPassAndEndWhenTheWriterCloses() throws Exception {
        PipedReader in = new PipedReader();
        PipedWriter out = new PipedWriter(in);
        out.write("relay on\u20ac");
        out.close();
        char[] buf = new char[16];
        // The euro sign is one char, so nine chars arrive.
        assertEquals(9, in.read(buf, 0, 16));
        assertEquals("relay on\u20ac", new String(buf, 0, 9));
        assertEquals(-1, in.read());
    }

    @Test(timeout = 5000)
    public void closingOneSideOfACharacterPipeWakesTheOther() throws Exception {
        PipedReader in = new PipedReader();
        closeLater(new PipedWriter(in));
        // The read blocks on the empty pipe until the writer is closed 100 ms later, then reports
        // the end.
        assertEquals(-1, in.read());
        PipedReader full = new PipedReader();
        PipedWriter out = new PipedWriter(full);
        closeLater(full);
        try {
            // The 1025 chars are more than the pipe takes, so the write blocks until the reader
            // closes, and then it throws.
            out.write(new char[1025]);
            fail();
        } catch (IOException expected) {
        }
    }

    /**
     * Closes c on a new thread after 100 ms and ignores any failure, so the caller can block in
     * the meantime.
     */
    static void closeLater(Closeable c) {
        new Thread(() -> {
            try {
                Thread.sleep(100);
                c.close();
            } catch (Exception e) {
            }
        }).start();
    }
}
