/*
 * Writes registry keys through JANOS and reads them back as strings, numbers, booleans, lists and
 * child names. The given default comes back when a key is missing or its value does not parse.
 */
package hosted;

import static org.junit.Assert.*;

import com.dallelor.system.JANOS;
import java.util.Arrays;
import org.junit.Test;

public class RegistryTest {

    @Test
    public void valuesAreWrittenAndReadBackWithDefaults() throws Exception {
        long before = System.currentTimeMillis();
        assertTrue(JANOS.setRegistryString("test/relay/count", "42"));
        assertEquals("42", JANOS.getRegistryString("test/relay/count", null));
        // The same text 42 reads as an int and as a double.
        assertEquals(42, JANOS.getRegistryInt("test/relay/count", -1));
        assertEquals(42.0, JANOS.getRegistryDouble("test/relay/count", -1), 0);
        assertTrue(JANOS.getRegistryLastModified("test/relay/count") >= before);
        // The key is also written into the device registry file.
        assertTrue(Device.read("registry").contains("test/relay/count"));

        assertEquals(-1, JANOS.getRegistryInt("test/missing", -1));
        assertEquals("dflt", JANOS.getRegistryString("test/missing", "dflt"));
        JANOS.setSystemKey("test/relay/name", "pump");
        // pump is not a number, so the default 7 comes back.
        assertEquals(7, JANOS.getRegistryInt("test/relay/name", 7));
        assertTrue(JANOS.getRegistryBoolean("test/relay/name", true));
        JANOS.setSystemKey("test/relay/on", "false");
        // The stored false wins over the default true.
        assertFalse(JANOS.getRegistryBoolean("test/relay/on", true));
    }

    @Test
    public void integersAreDecimal() {
        JANOS.setSystemKey("test/int", "010");
        // Numbers are decimal, so a leading 0 does not mean octal: 010 is 10 and 08 is 8. Trailing
        // text makes 12x fail and return the default.
        assertEquals(10, JANOS.getRegistryInt("test/int", -1));
        JANOS.setSystemKey("test/int", "08");
        assertEquals(8, JANOS.getRegistryInt("test/int", -1));
        JANOS.setSystemKey("test/int", "12x");
        assertEquals(-1, JANOS.getRegistryInt("test/int", -1));
    }

    @Test
    public void keysAndLists() {
        assertTrue(JANOS.setRegistryKey("test/list", new String[] {"a", "b c"}));
        // Elements come back in order, and the space inside one is kept.
        assertEquals(Arrays.asList("a", "b c"), Arrays.asList(JANOS.getRegistryKey("test/list")));
        JANOS.setSystemKey("test/tree/x", "1");
        JANOS.setSystemKey("test/tree/y/z", "2");
        // Only direct children are named, so y appears and y/z does not; sorting makes the
        // comparison independent of order.
        String[] below = JANOS.getRegistryList("test/tree");
        Arrays.sort(below);
        assertEquals(Arrays.asList("x", "y"), Arrays.asList(below));
        // A missing key gives null.
        assertNull(JANOS.getRegistryKey("test/none"));
    }
}
