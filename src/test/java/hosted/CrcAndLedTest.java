/*
 * Checks the CRC helpers against the nine ASCII digits and the status LED's busy flag while
 * patterns play. Each CRC call takes the data, a byte count, a start offset and the value to
 * continue from.
 */
package hosted;

import static org.junit.Assert.*;

import com.dallelor.system.JANOS;
import org.junit.Test;

public class CrcAndLedTest {

    static final byte[] CHECK = "123456789".getBytes();

    @Test
    public void crcsOfTheCheckString() {
        // These are the expected results for the whole check string; the two CRC16 lines differ
        // only in the starting value, 0xFFFF against 0.
        assertEquals(0xF4, JANOS.CRC8(CHECK, 9, 0, 0));
        assertEquals(0x29B1, JANOS.CRC16(CHECK, 9, 0, 0xFFFF));
        assertEquals(0x31C3, JANOS.CRC16(CHECK, 9, 0, 0));
        assertEquals(0xCBF43926, JANOS.CRC32(CHECK, 9, 0, 0));
    }

    @Test
    public void aCrcContinuesFromTheOneGiven() {
        // The first four bytes' result, fed in as the seed for the last five bytes from offset 4,
        // must equal the nine-byte result.
        assertEquals(JANOS.CRC32(CHECK, 9, 0, 0), JANOS.CRC32(CHECK, 5, 4, JANOS.CRC32(CHECK, 4, 0, 0)));
        assertEquals(JANOS.CRC16(CHECK, 9, 0, 0), JANOS.CRC16(CHECK, 5, 4, JANOS.CRC16(CHECK, 4, 0, 0)));
        try {
            // Nine bytes from offset 1 would need index 9 of a nine-byte array, so the call
            // throws.
            JANOS.CRC8(CHECK, 9, 1, 0);
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void patternsKeepTheLedBusy() throws Exception {
        JANOS.flashStatusLED();
        assertFalse(JANOS.isbusyStatusLED());
        // Morse for SOS at 10 keeps the LED busy, and the pattern has ended 450 ms later.
        JANOS.morseStatusLED("SOS", 10);
        assertTrue(JANOS.isbusyStatusLED());
        Thread.sleep(450);
        assertFalse(JANOS.isbusyStatusLED());
        JANOS.pulseStatusLED(10, 10, 200);
        assertTrue(JANOS.isbusyStatusLED());
    }
}
