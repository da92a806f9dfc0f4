/*
 * Checks the Security digest and Base64 helpers against fixed expected strings, and that Debug
 * accepts an opcode trace level being set and then reset.
 */
package hosted;

import static org.junit.Assert.*;

import com.dallelor.system.Debug;
import com.dallelor.system.Security;
import java.math.BigInteger;
import org.junit.Test;

public class SecurityTest {

    /**
     * Pads to two hex digits per byte, so a 16-byte input formats with %032x and a leading zero
     * byte still prints as 00; BigInteger(1, b) keeps the value positive.
     */
    static String hex(byte[] b) {
        return String.format("%0" + (b.length * 2) + "x", new BigInteger(1, b));
    }

    @Test
    public void digestsAndBase64() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(Security.messageDigest("abc".getBytes())));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(Security.hashMessage("abc".getBytes())));
        // Five bytes encode to eight characters, one of them padding, and decoding those eight
        // gives the five back.
        assertEquals("aGVsbG8=", new String(Security.b64encode("hello".getBytes(), 0, 5)));
        assertEquals("hello", new String(Security.b64decode("aGVsbG8=".getBytes(), 0, 8)));
    }

    @Test
    public void opcodeTraceLevelIsAccepted() {
        Debug.setOpcodeTrace(2);
        Debug.setOpcodeTrace(0);
    }
}
