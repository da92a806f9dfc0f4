package java.net;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class implements an output stream to be used with the
 * socket implementation.
 *
 */

class SocketOutputStream extends FileOutputStream {

    /**
     * One-byte buffer for write(int). Locking on it keeps concurrent single-byte writes from
     * overwriting each other's byte.
     */
    private byte temp[] = new byte[1];
    private int socketId;
    private SocketImpl impl = null;

    /**
     * Creates a new OutputStream to be used with the
     * specified socket implementation
     * @param impl the socket implementation to use
     */
    SocketOutputStream(SocketImpl impl) throws IOException {
        super(impl.getFileDescriptor());
        this.impl = impl;
        socketId = impl.getSocketId();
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

    private static native int socketWrite(int socketId, byte b[], int off,
                                          int len) throws IOException;

    public void write(int b) throws IOException {
        synchronized (temp) {
            // Only the low 8 bits of b are sent; the rest are dropped by the cast.
            temp[0] = (byte) b;
            socketWrite(socketId, temp, 0, 1);
        }
    }

    public void write(byte[] b) throws IOException {
        socketWrite(socketId, b, 0, b.length);
    }

    public void write(byte b[], int off, int len) throws IOException {
        // Rejects a range running past the end of b before the native call.
        if (off + len > b.length)
            throw new ArrayIndexOutOfBoundsException();
        socketWrite(socketId, b, off, len);
    }
}
