package java.net;

import java.io.InterruptedIOException;

/**
 * Signals that a timeout has occurred on a socket read or accept.
 */

public class SocketTimeoutException extends InterruptedIOException {

    /**
     * Fixed so that serialized instances keep the same stream identity.
     */
    private static final long serialVersionUID = -5937269583812534942L;

    /**
     * Constructs a new SocketTimeoutException with a detail message.
     *
     * @param msg the detail message
     */
    public SocketTimeoutException(String msg) {
        super(msg);
    }

    /**
     * Constructs a new SocketTimeoutException with no detail message.
     */
    public SocketTimeoutException() {
    }
}
