/*
 * Drives the eight relays and inputs, whose state lives in JANOS across tests, and checks that
 * each relay shows on the input with the same number. allOff runs before every test, so no output,
 * conditioning or count carries over.
 */
package hosted;

import static org.junit.Assert.*;

import com.dallelor.system.JANOS;
import org.junit.Before;
import org.junit.Test;

public class DigitalIoTest {

    @Before
    public void allOff() {
        // Mask 0xFF with values 0 clears all eight outputs.
        JANOS.setOutputStates(0xFF, 0);
        for (int i = 0; i < 8; i++) {
            JANOS.setInputConditioning(i, JANOS.INPUT_COND_NONE);
            JANOS.resetInputCounter(i);
        }
    }

    @Test
    public void aRelayShowsOnItsInputAndCounter() {
        JANOS.setOutputRelay(2, true);
        assertTrue(JANOS.isOutputSet(2));
        assertTrue(JANOS.isInputSet(2));
        // Input 2 alone gives bit 1 << 2.
        assertEquals(0x04, JANOS.getInputStates());
        JANOS.setOutputRelay(2, false);
        JANOS.setOutputRelay(2, true);
        // The counter counts rising edges: on, off, on makes two.
        assertEquals(2, JANOS.getInputCounter(2));
        JANOS.incInputCounter(2);
        assertEquals(3, JANOS.getInputCounter(2));
        JANOS.setInputCounter(2, 40);
        assertEquals(40, JANOS.getInputCounter(2));
    }

    @Test
    public void conditioningChangesWhatTheInputReads() {
        JANOS.setInputConditioning(1, JANOS.INPUT_COND_INVERT);
        assertEquals(JANOS.INPUT_COND_INVERT, JANOS.getInputConditioning(1));
        // With inversion, an input whose relay is off reads as set.
        assertTrue(JANOS.isInputSet(1));
        // Forced to 0, the input reads clear even with its relay on; forced to 1, input 3 reads
        // set with its relay off.
        JANOS.setInputConditioning(1, JANOS.INPUT_COND_0);
        JANOS.setOutputRelay(1, true);
        assertFalse(JANOS.isInputSet(1));
        JANOS.setInputConditioning(3, JANOS.INPUT_COND_1);
        assertTrue(JANOS.isInputSet(3));
    }

    @Test
    public void aLatchingInputLatchesUntilReset() {
        // The key is a bit mask: 16 is bit 4, so input 4 latches and input 5 does not.
        JANOS.setSystemKey("io/latching", "16");
        assertTrue(JANOS.isLatching(4));
        assertFalse(JANOS.isLatching(5));
        JANOS.setOutputRelay(4, true);
        JANOS.setOutputRelay(4, false);
        assertTrue(JANOS.isInputLatched(4));
        JANOS.resetLatchedInput(4);
        assertFalse(JANOS.isInputLatched(4));
    }

    @Test
    public void pulsesAndOutputStates() throws Exception {
        // A zero duration is refused, and so is channel 9.
        assertFalse(JANOS.setOutputPulsed(0, 0, 10));
        assertFalse(JANOS.setOutputPulsed(9, 50, 10));
        assertTrue(JANOS.setOutputPulsed(0, 50, 10));
        assertTrue(JANOS.isOutputSet(0));
        // After 150 ms the 50 ms pulse has ended, leaving one counted edge.
        Thread.sleep(150);
        assertFalse(JANOS.isOutputSet(0));
        assertEquals(1, JANOS.getInputCounter(0));

        // Mask 0x0C sets bits 2 and 3; mask 0x04 with value 0 then clears bit 2 only, leaving
        // 0x08.
        JANOS.setOutputStates(0x0C, 0xFF);
        assertEquals(0x0C, JANOS.getOutputStates());
        JANOS.setOutputStates(0x04, 0);
        assertEquals(0x08, JANOS.getOutputStates());
    }

    @Test
    public void theUsageMeterCountsSecondsOn() throws Exception {
        JANOS.resetUsageMeter(6);
        JANOS.setOutputRelay(6, true);
        Thread.sleep(1100);
        JANOS.setOutputRelay(6, false);
        // The meter counts whole seconds, so 1100 ms on reads as 1.
        assertEquals(1, JANOS.getUsageMeter(6));
        JANOS.resetUsageMeter(6);
        assertEquals(0, JANOS.getUsageMeter(6));
    }
}
