/*
 * Posts SystemMsg values on an opened MessagePump and takes them back selectively, by type.
 */
package hosted;

import static org.junit.Assert.*;

import com.dallelor.system.MessagePump;
import com.dallelor.system.SystemMsg;
import org.junit.Test;

public class MessagePumpTest {

    static SystemMsg message(int type, String text) {
        SystemMsg m = new SystemMsg();
        m.type = type;
        m.msg = text.getBytes();
        return m;
    }

    @Test
    public void getByTypeLeavesOtherMessagesOnThePump() {
        MessagePump pump = new MessagePump();
        assertTrue(pump.open());
        assertTrue(pump.postMessage(message(3, "relay")));
        assertTrue(pump.postMessage(message(7, "input")));
        // Asking for type 7 skips the earlier type-3 message, which stays queued.
        SystemMsg m = pump.getMessage(7);
        assertEquals(7, m.type);
        assertEquals("input", new String(m.msg));
        // Called with 1 and 5, the pump returns the type-3 message left behind.
        m = pump.getMessage(1, 5);
        assertEquals(3, m.type);
        assertEquals("relay", new String(m.msg));
        pump.close();
    }

    @Test
    public void aClosedPumpPostsNothing() {
        MessagePump pump = new MessagePump();
        pump.open();
        pump.close();
        // A second close is allowed, and posting afterwards returns false.
        pump.close();
        assertFalse(pump.postMessage(message(1, "x")));
    }
}
