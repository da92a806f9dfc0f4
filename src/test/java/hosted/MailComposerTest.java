/*
 * Sends messages through MailComposer and finds what it wrote by comparing the device outbox
 * folder before and after Send. When Send refuses a message, no file appears and the helper
 * returns null.
 */
package hosted;

import static org.junit.Assert.*;

import com.dallelor.system.MailComposer;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class MailComposerTest {

    static Set<String> outbox() {
        Set<String> names = new HashSet<>();
        // listFiles gives null when the folder does not exist yet, which counts as empty.
        File[] files = Device.file("outbox").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            names.add(files[i].getName());
        }
        return names;
    }

    /** Sends and returns the message that appeared in the outbox, or null. */
    static String send(MailComposer mail) throws Exception {
        Set<String> before = outbox();
        if (!mail.Send()) {
            return null;
        }
        Set<String> after = outbox();
        after.removeAll(before);
        // Exactly one new file must appear for each successful send.
        assertEquals(1, after.size());
        return Device.read("outbox/" + after.iterator().next());
    }

    @Test
    public void aMessageWithRecipientsBodyAndAttachmentIsSent() throws Exception {
        Device.write("log.txt", "in1=on\n");
        MailComposer mail = new MailComposer();
        mail.setToAddress(new String[] {"a@example.com", "b@example.com"});
        mail.setCcAddress(new String[] {"c@example.com"});
        mail.setSubject("daily");
        mail.setMessage("line one");
        // The second message part is appended on its own line after the first.
        mail.setMessage("line two".getBytes());
        mail.setAttachment(Device.file("log.txt").getPath(), "text/plain", false);
        String sent = send(mail);
        // Addresses are joined with ", ", and the headers end at a blank line before the body; the
        // attachment's text ends the message.
        assertTrue(sent, sent.startsWith("To: a@example.com, b@example.com\nCc: c@example.com\nSubject: daily\n\nline one\nline two\n"));
        assertTrue(sent, sent.endsWith("in1=on\n"));

        // nothing carries into the next message
        assertNull(send(mail));
    }

    @Test
    public void nullsAreIgnoredAndAResetForgetsTheMessage() throws Exception {
        MailComposer mail = new MailComposer();
        mail.setToAddress((String) null);
        mail.setSubject(null);
        mail.setMessage((String) null);
        // Null setters are ignored, so only this address remains until Reset clears it along with
        // the rest.
        mail.setToAddress("x@example.com");
        mail.Reset();
        assertNull(send(mail));
        mail.setToAddress("y@example.com");
        // A message file that does not exist makes Send fail.
        mail.setMessageFile(Device.file("no-such-file").getPath());
        assertNull(send(mail));
    }
}
