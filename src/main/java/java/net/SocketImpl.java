package java.net;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Base of a socket implementation, as the socket streams use it: the socket's native id, its file
 * descriptor, the bytes available and close. The Socket that creates one is not in this library.
 */
public abstract class SocketImpl {

    /**
     * The file descriptor of this socket.
     */
    protected FileDescriptor fd;

    /**
     * The id that the socket natives take.
     */
    protected int socketId;

    protected FileDescriptor getFileDescriptor() {
        return fd;
    }

    /**
     * Package-private, for the socket streams of java.net.
     */
    int getSocketId() {
        return socketId;
    }

    /**
     * Each implementation reports the bytes it can give without blocking.
     */
    protected abstract int available() throws IOException;

    protected abstract void close() throws IOException;
}
