/*
 * Checks the hosted analog channels through JANOS: a value written to a 10 V or 4-20 mA output
 * reads back from that output and from the input of the same channel.
 */
package hosted;

import static org.junit.Assert.*;

import com.dallelor.system.JANOS;
import org.junit.Test;

public class AnalogTest {

    @Test
    public void outputsAreWiredToTheirInputs() {
        JANOS.set10vOut(1, 7.5);
        assertEquals(7.5, JANOS.get10vOut(1), 0);
        assertEquals(7.5, JANOS.get10vIn(1), 0);
        JANOS.set420Out(0, 0.012);
        assertEquals(0.012, JANOS.get420In(0), 0);
        assertEquals(0.012, JANOS.get420Out(0), 0);
    }

    @Test
    public void badWritesAreIgnoredAndBadReadsNegative() {
        JANOS.set10vOut(2, 3.0);
        // 10.5 is out of range, so input 2 keeps the 3.0 written before it.
        JANOS.set10vOut(2, 10.5);
        assertEquals(3.0, JANOS.get10vIn(2), 0);
        JANOS.set420Out(2, 0.05);
        assertEquals(0.0, JANOS.get420Out(2), 0);
        assertTrue(JANOS.get10vIn(99) < 0);
        assertTrue(JANOS.get420In(-1) < 0);
        assertTrue(JANOS.getTemp(-1) < 0);
        assertTrue(JANOS.getRtdIn(999) < 0);
    }
}
