/*
 * Checks named persistent blocks, opened and closed through one Immutable instance, and typed
 * arrays kept by identifier. An instance holds at most one open block, so create and open fail
 * while one is open.
 */
package hosted;

import static org.junit.Assert.*;

import com.dallelor.system.Immutable;
import java.io.IOException;
import org.junit.Test;

public class ImmutableTest {

    @Test
    public void aBlockIsFoundAgainAfterItIsClosed() throws Exception {
        Immutable imm = new Immutable();
        imm.create("calibration", 16);
        // The fields sit back to back: the short at 0, the int at 2 and the long at 6, ending at
        // 14, then two bytes copied from source offset 1.
        imm.writeShort(0, (short) -2);
        imm.writeInt(2, 0x01020304);
        imm.writeLong(6, 1L << 40);
        imm.writeBytes(14, new byte[] {9, 8, 7}, 1, 2);
        imm.close();
        assertFalse(imm.isOpen());

        assertTrue(imm.exists("calibration"));
        imm.open("calibration");
        assertEquals(16, imm.size());
        assertEquals(-2, imm.readShort(0));
        // Byte 1 of the short -2 (0xFFFE) is 0xFE, so the low byte is stored at the higher offset.
        assertEquals((byte) 0xFE, imm.readByte(1));
        assertEquals(0x01020304, imm.readInt(2));
        assertEquals(1L << 40, imm.readLong(6));
        byte[] tail = new byte[2];
        imm.readBytes(14, tail, 0, 2);
        assertArrayEquals(new byte[] {8, 7}, tail);
    }

    @Test
    public void writesPastTheEndAreRefused() throws Exception {
        Immutable imm = new Immutable();
        imm.create("small", 4);
        try {
            // Four bytes from offset 1 would reach index 4 of a four-byte block.
            imm.writeInt(1, 0);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
        try {
            // Offset 4 equals the size, one past the last byte.
            imm.read(4);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void anOpenInstanceRefusesAnotherBlock() throws Exception {
        Immutable imm = new Immutable();
        imm.create("first", 1);
        try {
            imm.open("first");
            fail();
        } catch (IOException expected) {
        }
        try {
            imm.create("second", 1);
            fail();
        } catch (IOException expected) {
        }
        // remove is static and acts on the stored name rather than on an instance.
        Immutable.remove("first");
        assertFalse(imm.exists("first"));
        assertFalse(new Immutable("first").isOpen());
    }

    @Test
    public void typedArraysAreFoundAgainByIdentifier() {
        int[] counts = Immutable.createIntArray("counts", 3);
        counts[1] = 5;
        // The same array object comes back, so writes to it are seen without any save call.
        assertSame(counts, Immutable.getIntArray("counts"));
        assertEquals(5, Immutable.getIntArray("counts")[1]);
        assertEquals(2, Immutable.createDoubleArray("gains", 2).length);
        assertNull(Immutable.getArray("nothing"));
        try {
            // counts holds ints, so asking for it as longs throws.
            Immutable.getLongArray("counts");
            fail();
        } catch (ClassCastException expected) {
        }
    }
}
