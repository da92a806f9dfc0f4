/*
 * Checks that JANOS reports version, serial and power-on values from entries written through
 * Device, reads live host values, and derives the I/O signature and device type from their inputs.
 */
package hosted;

import static org.junit.Assert.*;

import com.dallelor.system.JANOS;
import org.junit.Test;

public class SystemFactsTest {

    @Test
    public void factsComeFromTheDataFolderAndTheHost() throws Exception {
        Device.write("version", "2.10.7\n");
        Device.write("serial", "070512\n");
        assertEquals("2.10.7", JANOS.getVersion());
        assertArrayEquals(new int[] {2, 10, 7}, JANOS.getVersionNum());
        // The leading zero is dropped when the serial is parsed as a number.
        assertEquals(70512, JANOS.getSerialNumber());
        int por = JANOS.getPOR();
        assertTrue(por >= 1);
        // getPOR matches the por entry read back and trimmed.
        assertEquals(Integer.toString(por), Device.read("por").trim());
        long up = JANOS.uptimeMillis();
        Thread.sleep(20);
        assertTrue(JANOS.uptimeMillis() >= up + 20);
        assertTrue(JANOS.getFreeRAM() > 0);
        assertFalse(JANOS.getTimeZone().isEmpty());
    }

    @Test
    public void theIoSignatureFollowsTheConfiguration() {
        long before = JANOS.getIoSignature();
        JANOS.setInputConditioning(7, JANOS.INPUT_COND_INVERT);
        assertNotEquals(before, JANOS.getIoSignature());
        JANOS.setInputConditioning(7, JANOS.INPUT_COND_NONE);
        // Returning to no conditioning brings back the old signature.
        assertEquals(before, JANOS.getIoSignature());
    }

    @Test
    public void theDeviceTypeIsTheLowestByte() {
        assertEquals(0x28, JANOS.getDeviceType(0x1234567800001028L));
        // All bits set gives 255, not -1, so the lowest byte is taken as unsigned.
        assertEquals(0xFF, JANOS.getDeviceType(-1L));
    }
}
