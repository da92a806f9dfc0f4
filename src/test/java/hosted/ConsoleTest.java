/*
 * Runs main in a child VM and checks the console streams: bytes read through SerialInputStream are
 * echoed to standard output, and a SerialOutputStream made with STDERR writes to standard error.
 */
package hosted;

import static org.junit.Assert.*;

import com.dallelor.comm.SerialInputStream;
import com.dallelor.comm.SerialOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class ConsoleTest {

    /** Run in a VM of its own: reads a line from the console, echoed, and answers on stderr. */
    public static void main(String[] args) throws Exception {
        InputStream in = new SerialInputStream();
        StringBuilder line = new StringBuilder();
        // Reads up to the newline or the end of input; the newline is echoed but not kept in the
        // line.
        for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
            line.append((char) c);
        }
        new SerialOutputStream(SerialOutputStream.STDERR).write(("got " + line + "\r\n").getBytes());
    }

    static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString();
    }

    @Test(timeout = 60000)
    public void consoleInputIsEchoedAndOutputGoesToItsHandle() throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // The hosted.args property carries the child VM's options, separated by single spaces.
        cmd.addAll(Arrays.asList(System.getProperty("hosted.args").split(" ")));
        cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), ConsoleTest.class.getName()));
        Process p = new ProcessBuilder(cmd).start();
        OutputStream stdin = p.getOutputStream();
        stdin.write("ping\n".getBytes());
        // Closing stdin gives the child end of input, so its loop ends even without a newline.
        stdin.close();
        // readAll returns once the child closes stdout, which happens when it exits.
        assertEquals("ping\n", readAll(p.getInputStream()));
        assertTrue(readAll(p.getErrorStream()).endsWith("got ping\r\n"));
        assertEquals(0, p.waitFor());
    }
}
