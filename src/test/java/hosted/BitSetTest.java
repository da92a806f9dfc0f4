/*
 * Checks BitSet's logical operations, equality between sets of different sizes, and the refusal of
 * a negative index.
 */
package hosted;

import static org.junit.Assert.*;

import java.util.BitSet;
import org.junit.Test;

public class BitSetTest {

    static BitSet bits(int size, int... set) {
        BitSet b = new BitSet(size);
        for (int i : set) {
            b.set(i);
        }
        return b;
    }

    @Test
    public void setOperations() {
        // Bit 70 lies past the 64 bits asked for, and the and with a set that lacks it clears it.
        BitSet a = bits(64, 1, 2, 70);
        a.and(bits(64, 2, 3));
        assertEquals(bits(64, 2), a);
        a.or(bits(64, 5));
        assertEquals("{2, 5}", a.toString());
        a.xor(bits(64, 2, 9));
        assertEquals(bits(64, 5, 9), a);
        a.clear(5);
        assertFalse(a.get(5));
        assertTrue(a.get(9));
    }

    @Test
    public void xorWithALongerSetThatMakesThisOneGrowLarger() {
        BitSet a = bits(128, 1);
        // a grows to the longer set's length; bit 1 cancels, leaving only 150, and equality
        // ignores size.
        a.xor(bits(192, 1, 150));
        assertEquals(bits(64, 150), a);
    }

    @Test
    public void bitsInTheLongerSetsExtraWordsCount() {
        // A set bit in the longer set's extra words makes the sets unequal, whichever side calls
        // equals.
        assertNotEquals(new BitSet(64), bits(256, 100));
        assertNotEquals(bits(256, 100), new BitSet(64));
        assertEquals(bits(64, 3), bits(256, 3));
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void aNegativeIndexIsRefused() {
        new BitSet().set(-1);
    }
}
