package java.io;

/**
 * StringBufferInputStream is an InputStream which transfers characters from
 * a String to a byte array.
 */

public class StringBufferInputStream extends InputStream {

    // The String from which to read characters
    protected String buffer;
    
    // The position of the next character to be returned in the stream
    protected int pos;

    // The number of characters in the String
    protected int count;

    /**
     * Creates a new StringBufferInputStream wrapping around the given String.
     */
    public StringBufferInputStream(String buffer) {
        this.buffer = buffer;
        this.count = buffer.length();
    }
    
    /**
     * Returns the number of available chars in the buffer.
     **/
    public synchronized int available() {
        // Counts chars left in the String, not bytes.
        return count - pos;
    }
    
    /**
     * Reads a char from the String.
     **/
    public synchronized int read() {
        if (closed) return -1;
        if (pos < count) {
            // Each char is cut to its low 8 bits, so any char above 255 loses its high byte.
            return buffer.charAt(pos++) & 0xFF;
        } else {
            return -1;
        }
    }

    /**
     * Reads characters from the String into the given byte[].
     * @param	b		The byte buffer into which the data is read
     * @param	off		The start offset of the data
     * @param	len		The max number of characters to read
     * @return	number of chars actually read, or -1 for EOF
     **/
    public synchronized int read(byte[] b, int off, int len) {
        if (closed) return -1;
        int start = pos;
        int n = count - start;
        if (n > 0) {
            if (n > len) n = len;
            // getBytes also takes only the low byte of each char, matching read().
            buffer.getBytes(start,start+n,b,off);
            pos = start + n;
            return n;
        }
        // An empty read gives -1 even when len is 0.
        return -1;
    }

    /**
     * Resets the position of the next char to be read to 0.
     **/
    public synchronized void reset() {
        // Always rewinds to the start; there is no mark.
        pos = 0;
    }
    
    /**
     * Skips and returns n chars from the input stream
     **/
    public synchronized long skip(long n) {
        if (n <= 0) return 0;
        int start = pos;
        // Clamped to what is left, so skipping past the end stops at count.
        long amountSkipped = count - start;
        if (amountSkipped > n) amountSkipped = n;
        pos = start + (int)amountSkipped;
        return amountSkipped;
    }
}
