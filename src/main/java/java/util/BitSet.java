package java.util;

import java.io.Serializable;

/**
 * <p>
 * This class implements a vector of bits. It is used when a large number of
 * booleans need to be stored. It automatically increases in size when it is
 * needed in contrast to a boolean array.  It is very similar to Vector in that
 * respect.</p>
 * <p>
 * A <code>BitSet</code> is organized into 64 bit words, so you should consider
 * how large your bitsets are likely to be when choosing the constructor for
 * this class.</p>
 * <p>
 * All of the bitwise methods are provided to easily implement the basic bit
 * set operations.  The bitset starts off with all bits set to false.</p>
 * <p>
 * <strong>WARNING!</strong> All synchronization for this class is on the
 * BitSet object itself. This has both advantages and disadvantages; you need to
 * decide if you trust the thread behaviour even in your own class.</p>
 *
 */
public class BitSet implements Serializable, Cloneable {
    private static final long serialVersionUID = 7997698588986878753L;

    /**
     * The words holding the bits.
     */
    private long[] bits;

    /**
     * Log2 of the number of bits held in each word.
     */
    static int BIT_SIZE = 6;

    /**
     * Creates a new bit set with the default number of bits.
     */
    public BitSet() {
        // 64 bits fill exactly one word.
        this(64);
    }

    /**
     * Create a new bit set with a specific number of bits
     *
     * @param nbits the initial number of bits in the set
     *
     * @throws NegativeArraySizeException if nbits < 0
     */
    public BitSet(int nbits) {
        if (nbits < 0) {
            throw new NegativeArraySizeException();
        }
        // Rounds up to whole words: 64 bits give 1 word, 65 give 2. A size of 0 gives (-1 >> 6) +
        // 1 = 0 words, an empty array that grows on the first set.
        bits = new long[((nbits - 1) >> BIT_SIZE) + 1];
    }

    /**
     * ANDs the bits of an another <code>BitSet</code> with this
     * <code>BitSet</code>.  The current <code>BitSet</code> is
     * changed so bit i is set if and only if bit i is set in both
     * <code>BitSet</code>s.
     *
     * @param set the bitset to AND with
     *
     */
    public void and(BitSet set) {
        binaryOperation(set, 0);
    }

    /**
     * Performs a binary operation on another bitset (and itself).
     *
     * @param set the other set
     * @param operation the operation to perform,
     *    0 = AND,
     *    2 = XOR,
     *    1 = OR
     *
     * @throws NullPointerException if set is null
     */
    private void binaryOperation(BitSet set, int operation) {
        long[] setBits = set.bits;
        int currentLen = bits.length;
        int setLen = setBits.length;
        // An operation with itself: AND and OR leave the bits unchanged, and XOR clears them all.
        if (this == set) {
            if (operation == 2) {
                // XOR with itself clears every bit.
                synchronized (this) {
                    for (int i = 0; i < currentLen; i++) {
                        bits[i] = 0;
                    }
                }
            }
            return;
        }

        // Use System.identityHashCode(), which can't be overridden, to do a
        // consistent ordering on the two objects' locks.
        BitSet lock1 = this;
        BitSet lock2 = set;
        // Both a.and(b) and b.and(a) take the two locks in the same order, so they cannot deadlock
        // each other.
        if (System.identityHashCode(lock1) > System.identityHashCode(lock2)) {
            lock1 = set;
            lock2 = this;
        }

        synchronized (lock1) {
            synchronized (lock2) {
                // Only words present in both arrays are combined pairwise.
                int bitsLength = (currentLen >= setLen ? setLen : currentLen);
                switch (operation) {
                    case 0 : // AND
                        for (int i = 0; i < bitsLength; i++) {
                            bits[i] &= setBits[i];
                        }
                        // AND: words beyond the other set's length are cleared, since the other
                        // set has no bits there.
                        for (int i = currentLen; i-- > bitsLength;) {
                            bits[i] = 0;
                        }
                        break;
                    case 2 : // XOR
                        for (int i = 0; i < bitsLength; i++) {
                            bits[i] ^= setBits[i];
                        }
                        if (currentLen < setLen) {
                            checkSize(maxBitIndex(setLen));
                            for (int i = setLen; i-- > bitsLength;) {
                                bits[i] = setBits[i];
                            }
                        }
                        break;
                    case 1 : // OR
                        // OR: grows this set first to at least the other set's length, so every
                        // word of the other set has a slot.
                        checkSize(maxBitIndex(setLen));
                        for (int i = setLen; i-- > 0;) {
                            bits[i] |= setBits[i];
                        }
                }
            }
        }
    }

    /**
     * Sets the size of this BitSet to hold at least the given size of bits,
     * zero filling missing bits.
     *
     * @param bitIndex the bit that has to be in this BitSet
     *
     * @exception OutOfMemoryError if enlarging the BitSet takes up more memory
     *            than available
     */
    private void checkSize(int bitIndex) {
        // A negative index requires no room.
        if (bitIndex < 0) {
            return;
        }
        // Number of words needed to hold bitIndex: index 63 needs 1 word, index 64 needs 2.
        int bitReq = (bitIndex >> BIT_SIZE) + 1;
        // The length is checked and the words copied under one lock, so a set growing in another
        // thread is neither copied into a smaller array nor lost.
        synchronized (this) {
            if (bitReq > bits.length) {
                // Grows to at least double the current length, so rising indices copy rarely. For
                // example, 2 words needing bit 300 become max(4, 5) = 5 words.
                long[] newBits = new long[Math.max(bits.length << 1, bitReq)];
                System.arraycopy(bits, 0, newBits, 0, bits.length);
                bits = newBits;
            }
        }
    }

    /**
     * Removes the specified bit from this bit set, growing the set if the
     * bit lies beyond its current size.
     *
     * @param bitIndex the bit to remove
     *
     * @throws IndexOutOfBoundsException if bit_index < 0
     */
    public void clear(int bitIndex) {
        if (bitIndex < 0) {
            throw new IndexOutOfBoundsException();
        }
        checkSize(bitIndex);
        synchronized (this) {
            bits[bitIndex >> BIT_SIZE] &= ~mask(bitIndex);
        }
    }

    /**
     * Clones this BitSet and returns the new cloned set.
     *
     * @return clone of this object
     */
    public synchronized Object clone() {
        BitSet bs;
        try {
            bs = (BitSet) super.clone();
        } catch (CloneNotSupportedException ex) {
            // Cannot occur, as BitSet implements Cloneable.
            return null;
        }
        // Copies the word array, so the clone and this set never share storage.
        bs.bits = new long[bits.length];
        System.arraycopy(bits, 0, bs.bits, 0, bits.length);
        return bs;
    }

    /**
     * Returns true if the specified <code>Object</code>
     * is a <code>BitSet</code> with the same bits set.
     *
     * @param obj the object to compare with
     *
     * @return equality of the bitsets
     *
     */
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof BitSet)) {
            return false;
        }
        BitSet bs = (BitSet) obj;

        // Use System.identityHashCode(), which can't be overridden, to do a
        // consistent ordering on the two objects' locks.
        BitSet lock1 = this;
        BitSet lock2 = bs;
        if (System.identityHashCode(lock1) > System.identityHashCode(lock2)) {
            lock1 = bs;
            lock2 = this;
        }

        synchronized (lock1) {
            synchronized (lock2) {
                // Sets of different lengths are equal when the longer one's extra words are all
                // zero, so spare capacity never affects equality.
                boolean thisIsSmaller = bits.length < bs.bits.length;
                int minimumLength =
                    thisIsSmaller ? bits.length : bs.bits.length;
                for (int i = 0; i < minimumLength; i++) {
                    if (bits[i] != bs.bits[i]) {
                        return false;
                    }
                }
                long[] larger = thisIsSmaller ? bs.bits : bits;
                for (int i = minimumLength; i < larger.length; i++) {
                    if (larger[i] != 0) {
                        return false;
                    }
                }
                return true;
            }
        }
    }

    /**
     * Returns true if the specified bit is set
     * if the index is larger than size() false is returned.
     *
     * @param bitIndex the bit to check
     *
     * @return the value of the bit
     *
     * @throws IndexOutOfBoundsException if bit_index < 0
     *
     */
    public boolean get(int bitIndex) {
        if (bitIndex < 0) {
            throw new IndexOutOfBoundsException();
        }
        int wordIndex = bitIndex >> BIT_SIZE;
        synchronized (this) {
            // Indices past the end read as clear rather than throwing.
            return (wordIndex < bits.length) ?
                ((bits[wordIndex] & mask(bitIndex)) != 0) : false;
        }
    }

    /**
     * Returns the hash code value for this bit set.  The hash code depends on
     * the set bits.
     *
     * @return the hash value
     */
    public synchronized int hashCode() {
        // Note l * (i + 1), to account for different size bitsets with
        // all zeroes for the upper words (useful if initial size too large).
        long h = 1234;
        synchronized (this) {
            for (int i = bits.length; --i >= 0;) {
                // Zero words leave h unchanged, so sets that are equal despite different lengths
                // get the same hash.
                h ^= bits[i] * (i + 1);
            }
        }
        // Folds the high 32 bits into the low 32, so both halves affect the result.
        return (int) ((h >> 32) ^ h);
    }

    /**
     * Returns a mask in which the bit corresponding to the given int is set.
     *
     * @param pos the position
     *
     * @return the mask
     */
    private static long mask(int pos) {
        // Java uses only the low 6 bits of a long shift count, so pos 70 gives 1L << 6: the bit's
        // position inside its word.
        return 1L << pos;
    }

    /**
     * Returns the maximum bit index for a bitset, given its number of entries
     * in the <code>bit</code> array.
     * @param l the length
     *
     * @returns the maximum bit index
     */
    private static int maxBitIndex(int l) {
        // Highest bit index that l words can hold: 2 words give 127, and 0 words give -1, which
        // checkSize treats as needing no room.
        return (l << BIT_SIZE) - 1;
    }

    /**
     * ORs the bits of an another <code>BitSet</code> with this
     * <code>BitSet</code>.  The current <code>BitSet</code> is
     * changed so bit i is set if and only if bit i is set in either
     * <code>BitSet</code>s.
     *
     * @param set the bitset to OR with
     *
     * @throws NullPointerException if set is null
     */
    public void or(BitSet set) {
        binaryOperation(set, 1);
    }

    /**
     * Sets the bit at specified index.
     *
     * @param bitIndex the position of bit.
     *
     * @throws IndexOutOfBoundsException if bit_index < 0
     */
    public void set(int bitIndex) {
        if (bitIndex < 0) {
            throw new IndexOutOfBoundsException();
        }
        checkSize(bitIndex);
        synchronized (this) {
            bits[bitIndex >> BIT_SIZE] |= mask(bitIndex);
        }
    }

    /**
     * Returns the number of bits this vector can hold at the current time.
     *
     * @return the number of available bits
     */
    public int size() {
        // This is capacity, not the highest set bit: new BitSet(65) reports 128.
        return bits.length << BIT_SIZE;
    }

    /**
     * Returns the string representation of this object in the form
     * <p>
     * {Bit Index,Bit Index, ...}</p>
     * <p>
     * The Bit Indexes are listed in increasing order.</p>
     *
     * @return string representation
     */
    public synchronized String toString() {
        StringBuffer buf = new StringBuffer("{");
        // notFirst turns true once an index has been written; every later index is preceded by a
        // comma.
        boolean notFirst = false;
        int len = size();
        for (int i = 0; i < len; i++) {
            if (get(i)) {
                if (notFirst) {
                    buf.append(", ");
                } else {
                    notFirst = true;
                }
                buf.append(i);
            }
        }
        return buf.append("}").toString();
    }

    /**
     * XORs the bits of an another <code>BitSet</code> with this
     * <code>BitSet</code>.  The current <code>BitSet</code> is
     * changed so bit i is set if and only if bit i is set in either
     * but not both <code>BitSet</code>s.
     *
     * @param set the bitset to XOR with
     *
     * @throws NullPointerException if set is null
     */
    public void xor(BitSet set) {
        binaryOperation(set, 2);
    }
}
