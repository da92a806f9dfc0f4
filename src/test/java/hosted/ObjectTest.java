/*
 * Checks Object's identity equality, its default toString form and the argument rules of wait with
 * nanoseconds.
 */
package hosted;

import static org.junit.Assert.*;

import org.junit.Test;

public class ObjectTest {

    /**
     * The timeout fails the test if wait(0, 1) blocks forever instead of for about 1 ms.
     */
    @Test(timeout = 5000)
    public void waitRoundsNanosAndChecksItsArguments() throws Exception {
        Object o = new Object();
        assertTrue(o.equals(o));
        assertFalse(o.equals(new Object()));
        assertEquals("java.lang.Object@" + Integer.toHexString(o.hashCode()), o.toString());
        synchronized (o) {
            // one nanosecond with no millisecond becomes 1 ms, not an endless wait
            o.wait(0, 1);
        }
        try {
            // A negative timeout is refused, and so is a nanosecond part of 1000000, one past the
            // range 0 to 999999.
            o.wait(-1, 0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            o.wait(1, 1000000);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
