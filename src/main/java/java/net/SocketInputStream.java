/*
 * Reads bytes from a socket by handing the socket id taken from a SocketImpl to a native read.
 * available and close go to that same impl. Zero or negative native results become -1, the
 * end-of-stream value. skip works by reading into a throwaway buffer.
 */
package java.net;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * This class implements an input stream to be used with the
 *  socket implementation.
 *
 */

class SocketInputStream extends FileInputStream {

    /**
     * One-byte buffer for the single-byte read, also used as its lock so concurrent calls don't
     * overwrite each other's byte.
     */
    private byte temp[] = new byte[1];
    private int socketId;
    private SocketImpl impl = null;
    /**
     * Shared, lazily allocated scratch space for skip; its contents are never used.
     */
    private static byte[] skipJunkArr;
    private static final int SKIP_JUNK_ARR_SIZE = 512;

    /**
     * Creates a new InputStream to be used with the
     * specified socket implementation
     * @param impl the socket implementation to use
     */
    SocketInputStream(SocketImpl impl) throws IOException {
        super(impl.getFileDescriptor());
        this.impl = impl;
        socketId = impl.getSocketId();
    }

    public int available() throws IOException {
        return impl.available();
    }

    public void close() throws IOException {
        impl.close();
    }

    protected void finalize() {
        try {
            super.finalize();
        } catch (IOException ie) {
        }
    }

    public int read() throws IOException {
        synchronized (temp) {
            if (socketRead(socketId, temp, 0, 1) <= 0)
                return -1;
            // Masking maps the signed byte to 0..255, keeping -1 free for end of stream.
            return temp[0] & 0xff;
        }
    }

    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte b[], int off, int len) throws IOException {
        if (off + len > b.length)
            throw new ArrayIndexOutOfBoundsException();
        int lenRecv = socketRead(socketId, b, off, len);
        // A zero-length request also returns -1 here.
        if (lenRecv <= 0)
            return -1;
        else
            return lenRecv;
    }

    public long skip(long numbytes) throws IOException {
        if (numbytes <= 0)
            return 0;
        if (skipJunkArr == null)
            skipJunkArr = new byte[SKIP_JUNK_ARR_SIZE];
        long n;
        int nr;
        // Skipping 1300 bytes reads 512, 512, then 276; end of stream returns only the count
        // skipped so far.
        for (n = numbytes; n > 0; n -= nr) {
            nr = read(skipJunkArr, 0, (int) Math.min(SKIP_JUNK_ARR_SIZE, n));
            if (nr < 0) {
                return numbytes - n;
            }
        }
        return numbytes - n;
    }

    private static native int socketRead(int socketId, byte[] b, int off,
                                         int len);
}
