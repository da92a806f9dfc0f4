/*
 * Checks the ArrayUtils helpers: copies between arrays of the same or of different primitive
 * types, comparing and filling ranges, big-endian packing into bytes, and the exceptions for
 * ranges outside an array.
 */
package hosted;

import static org.junit.Assert.*;

import com.dallelor.system.ArrayUtils;
import org.junit.Test;

public class ArrayUtilsTest {

    @Test
    public void copiesComparesAndFills() {
        int[] a = {1, 2, 3, 4, 5};
        // The ranges overlap, and the result {1, 1, 2, 3, 4} shows that each element is copied
        // from its value before the copy began.
        assertTrue(ArrayUtils.arraycopy(a, 0, a, 1, 4) >= 0);
        assertArrayEquals(new int[] {1, 1, 2, 3, 4}, a);

        char[] chars = new char[2];
        // Byte to char is unsigned, so 0xE9 becomes U+00E9 and is not sign-extended; char to byte
        // keeps the low 8 bits, so U+20AC gives 0xAC.
        ArrayUtils.arrayCopyUnequal(new byte[] {(byte) 0xE9, 'A'}, 0, chars, 0, 2);
        assertArrayEquals(new char[] {'\u00e9', 'A'}, chars);
        byte[] bytes = new byte[1];
        ArrayUtils.arrayCopyUnequal(new char[] {'\u20ac'}, 0, bytes, 0, 1);
        assertEquals((byte) 0xAC, bytes[0]);

        assertTrue(ArrayUtils.arrayComp(new byte[] {9, 1, 2}, 1, new byte[] {1, 2}, 0, 2));
        assertFalse(ArrayUtils.arrayComp(new byte[] {1, 3}, 0, new byte[] {1, 2}, 0, 2));
        assertTrue(ArrayUtils.arrayComp(new byte[0], 0, new byte[0], 0, 0));

        byte[] f = new byte[5];
        // The third argument is an exclusive end, so 1 to 3 fills indexes 1 and 2.
        ArrayUtils.arrayFill(f, 1, 3, (byte) 7);
        assertArrayEquals(new byte[] {0, 7, 7, 0, 0}, f);
    }

    @Test
    public void integralValuesAreCopiedExactly() {
        int[] ints = new int[1];
        // Long to int keeps the low 32 bits; the next copy uses a value that a double cannot hold
        // exactly.
        ArrayUtils.arrayCopyUnequal(new long[] {0x123456789ABCDEF1L}, 0, ints, 0, 1);
        assertEquals(0x9ABCDEF1, ints[0]);
        long[] longs = new long[1];
        ArrayUtils.arrayCopyUnequal(new long[] {Long.MAX_VALUE - 1}, 0, longs, 0, 1);
        assertEquals(Long.MAX_VALUE - 1, longs[0]);
    }

    @Test
    public void objectArraysAreLeftToTheCaller() {
        // Object arrays are not copied, and -1 tells the caller so.
        assertEquals(-1, ArrayUtils.arraycopy(new Object[1], 0, new Object[1], 0, 1));
    }

    @Test
    public void valuesAreBigEndian() {
        byte[] b = new byte[14];
        assertSame(b, ArrayUtils.setShort(b, 0, (short) 0x1234));
        ArrayUtils.setInt(b, 2, 0x89ABCDEF);
        ArrayUtils.setLong(b, 6, 0x0102030405060708L);
        assertEquals(0x12, b[0]);
        assertEquals((byte) 0x89, b[2]);
        assertEquals((short) 0x1234, ArrayUtils.getShort(b, 0));
        assertEquals(0x89ABCDEF, ArrayUtils.getInt(b, 2));
        assertEquals(0x0102030405060708L, ArrayUtils.getLong(b, 6));
    }

    @Test
    public void aRangeOutsideAnArrayThrows() {
        try {
            ArrayUtils.arraycopy(new int[2], 1, new int[2], 0, 2);
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        try {
            ArrayUtils.getInt(new byte[3], 0);
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        try {
            ArrayUtils.arrayComp(new byte[2], 0, new byte[2], 1, 2);
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }
}
