/*
 * Checks that JANOS reports the running VM and commands started by execute as tasks, and that
 * syslog and sendMail leave files in the device folder. Commands run through a shell, as the
 * redirection and ; in them show. The process calls and the task calls give the same lists.
 */
package hosted;

import static org.junit.Assert.*;

import com.dallelor.system.JANOS;
import java.io.File;
import java.util.Arrays;
import org.junit.Test;

public class ProcessesTest {

    /**
     * Linear search for id in ids.
     */
    static boolean has(int[] ids, int id) {
        for (int i : ids) {
            if (i == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void thisProgramIsATask() {
        int me = JANOS.getProcessID();
        // The JANOS process ID is the host PID of this VM.
        assertEquals(ProcessHandle.current().pid(), me);
        assertTrue(has(JANOS.getProcessIDs(), me));
        assertArrayEquals(JANOS.getProcessIDs(), JANOS.getTaskTableIDs());
        assertArrayEquals(JANOS.getProcessTable(), JANOS.getTaskTable());
        assertNotNull(JANOS.getProcessName(me));
        assertTrue(JANOS.isTaskRunning(me));
        // A negative ID names no process.
        assertNull(JANOS.getProcessName(-5));
    }

    @Test
    public void commandsRunInTheForegroundOrBackground() throws Exception {
        File out = Device.file("exec.txt");
        out.delete();
        // The last flag is false, so execute returns only after the command has written the file.
        JANOS.execute("echo one > " + out, null, null, null, null, false);
        assertEquals("one\n", Device.read("exec.txt"));
        JANOS.execute("sleep 0.3; echo two >> " + out, null, null, null, null, true);
        // The background command is still sleeping, so the file holds only the first line until
        // waitFor sees the second, within two seconds.
        assertEquals("one\n", Device.read("exec.txt"));
        assertTrue(Device.waitFor("exec.txt", "one\ntwo\n"));
    }

    @Test
    public void aBackgroundCommandIsATaskUntilKilled() throws Exception {
        int[] before = JANOS.getProcessIDs();
        JANOS.execute("sleep 30", null, null, null, null, true);
        int[] after = JANOS.getProcessIDs();
        int pid = 0;
        // The new task is the ID present after execute but not before.
        for (int id : after) {
            if (!has(before, id)) {
                pid = id;
            }
        }
        assertTrue(Arrays.toString(after), pid != 0);
        // A background task is named by its command text.
        assertEquals("sleep 30", JANOS.getProcessName(pid));
        assertTrue(JANOS.isProcessRunning(pid));
        JANOS.killTask(pid, true);
        assertFalse(JANOS.isTaskRunning(pid));
        assertFalse(has(JANOS.getTaskTableIDs(), pid));
    }

    @Test
    public void syslogAndMailLeaveFiles() throws Exception {
        JANOS.syslog("relay 3 stuck");
        assertTrue(Device.read("syslog").contains(" relay 3 stuck\n"));
        File[] old = Device.file("outbox").listFiles();
        JANOS.sendMail("ops@example.com", "alarm", "input 2 high");
        File[] now = Device.file("outbox").listFiles();
        // sendMail adds exactly one outbox file, holding the To and Subject headers, a blank line
        // and the body.
        assertEquals((old == null ? 0 : old.length) + 1, now.length);
        boolean found = false;
        for (File f : now) {
            found |= Device.read("outbox/" + f.getName()).equals("To: ops@example.com\nSubject: alarm\n\ninput 2 high\n");
        }
        assertTrue(found);
    }
}
