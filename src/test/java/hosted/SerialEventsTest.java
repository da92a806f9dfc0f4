/*
 * Drives an AUX serial port whose written bytes come back as input, and checks which events reach
 * a listener: only those whose notifications were enabled, one listener per port, notification
 * settings that outlast a close, and an overrun when input exceeds the buffer. Events pass through
 * a blocking queue from the listener to the test, and teardown clears every notification before
 * closing.
 */
package hosted;

import static org.junit.Assert.*;

import com.dallelor.comm.AUXSerialPort;
import com.dallelor.comm.SerialPortEvent;
import com.dallelor.comm.SerialPortEventListener;
import java.util.TooManyListenersException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;

public class SerialEventsTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own port object and queue.
     */
    AUXSerialPort aux = new AUXSerialPort();
    BlockingQueue<SerialPortEvent> events = new LinkedBlockingQueue<>();
    /**
     * Only hands events to the queue; the test takes them with next, so the assertions run on the
     * test thread.
     */
    SerialPortEventListener listener = new SerialPortEventListener() {
        public void serialEvent(SerialPortEvent e) {
            events.add(e);
        }
    };

    @After
    public void close() {
        // the device keeps a port's notifications across close, so each test starts without them
        aux.notifyOnDataAvailable(false);
        aux.notifyOnOutputEmpty(false);
        aux.notifyOnOverrunError(false);
        aux.notifyOnBreakInterrupt(false);
        aux.notifyOnCTS(false);
        aux.close();
    }

    SerialPortEvent next() throws InterruptedException {
        // Returns null after five seconds without an event, so a missing event fails as a
        // NullPointerException on the following getEventType call instead of hanging the run.
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void aListenerGetsTheEventsItAskedFor() throws Exception {
        aux.open();
        aux.notifyOnDataAvailable(true);
        aux.addEventListener(listener);
        // Enabled after the listener is added, showing notifications can be switched on in either
        // order.
        aux.notifyOnBreakInterrupt(true);
        // The byte loops back to the input, so an event of type 1 is expected.
        aux.getOutputStream().write('x');
        SerialPortEvent e = next();
        assertEquals(1, e.getEventType());
        assertSame(aux, e.getSource());
        aux.sendBreak(5);
        e = next();
        assertEquals(10, e.getEventType());
        // The break is reported as a change from false to true.
        assertFalse(e.getOldValue());
        assertTrue(e.getNewValue());
        aux.notifyOnCTS(true);
        // Raising RTS raises CTS on this port, which gives the type 3 event now that CTS
        // notification is on.
        aux.setRTS(true);
        e = next();
        assertEquals(3, e.getEventType());
        assertTrue(e.getNewValue());
    }

    @Test
    public void aReopenedPortKeepsItsNotifications() throws Exception {
        aux.open();
        aux.notifyOnDataAvailable(true);
        aux.addEventListener(listener);
        aux.getOutputStream().write('x');
        assertEquals(1, next().getEventType());
        aux.close();
        // notifyOnDataAvailable is not called again, so the second event shows the setting
        // survived close; the listener is still added again.
        aux.open();
        aux.addEventListener(listener);
        aux.getOutputStream().write('y');
        assertEquals(1, next().getEventType());
    }

    @Test
    public void anOverflowingInputBufferIsAnOverrun() throws Exception {
        aux.open();
        aux.setInputBufferSize(4);
        aux.notifyOnOverrunError(true);
        aux.addEventListener(listener);
        aux.getOutputStream().write(new byte[6]);
        assertEquals(7, next().getEventType());
        // Only four of the six written bytes are kept, matching the buffer size set above.
        assertEquals(4, aux.getInputStream().available());
    }

    @Test
    public void oneListenerAtATime() throws Exception {
        aux.open();
        aux.addEventListener(listener);
        try {
            // Even adding the same listener a second time is refused.
            aux.addEventListener(listener);
            fail();
        } catch (TooManyListenersException expected) {
        }
        // Removing frees the single slot so a listener can be added again.
        aux.removeEventListener();
        aux.addEventListener(listener);
        aux.notifyOnOutputEmpty(true);
        aux.getOutputStream().write('y');
        assertEquals(2, next().getEventType());
    }
}
