/*
 * Writes a device list file before the tests, then checks what JANOS reports for listed and
 * unknown device IDs. Each line holds a hex ID, optionally followed by the word alarm and analog
 * readings.
 */
package hosted;

import static org.junit.Assert.*;

import com.dallelor.system.JANOS;
import org.junit.BeforeClass;
import org.junit.Test;

public class DevicesTest {

    static final long SENSOR = 0x1234567800001028L;
    static final long POT = 0x00000001000002C1L;

    @BeforeClass
    public static void devices() throws Exception {
        Device.write("devices", "1234567800001028 alarm 512 1023\n00000001000002C1\n");
    }

    @Test
    public void listedDevicesKeepTheirState() {
        // IDs come back in file order, and only the line marked alarm counts as alarming.
        assertArrayEquals(new long[] {SENSOR, POT}, JANOS.getExternalDeviceList());
        assertArrayEquals(new long[] {SENSOR}, JANOS.getAlarmingDeviceList());
        assertArrayEquals(new int[] {512, 1023}, JANOS.readAnalogInputs(SENSOR));
        // A written potentiometer value and a written device block both read back unchanged.
        JANOS.writeDigPotentiometer(POT, 17);
        assertEquals(17, JANOS.readDigPotentiometer(POT));
        JANOS.writeDeviceBlock(SENSOR, new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, JANOS.readDeviceBlock(SENSOR));
    }

    @Test
    public void unknownDevicesAnswerNullOrMinusOne() {
        // ID 99 is not listed, so each reader gives its empty answer.
        assertNull(JANOS.readAnalogInputs(99));
        assertEquals(-1, JANOS.readDigPotentiometer(99));
        assertNull(JANOS.readDeviceBlock(99));
    }
}
