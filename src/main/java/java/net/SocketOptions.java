package java.net;

/**
 * The socket options
 */
interface SocketOptions {
    /**
     * Get the socket options
     *
     * @param optID Socket options ID
     * @return an object
     */
    Object getOption(int optID) throws SocketException;

    /**
     * Set the socket options
     *
     * @param optID Socket options ID
     * @param val the options
     */
    void setOption(int optID, Object val) throws SocketException;


    /**
     * This option is used to enable TCP Nodelay operations.
     */
    static final int TCP_NODELAY = 1;
    /**
     * This option is used to bind to a particular local address.
     */
    static final int SO_BINDADDR = 15;
    /**
     * This option is used to enable address reuse
     */
    static final int SO_REUSEADDR = 4;
    /**
     * This option is used to select the local interface
     * for multicast datagrams.
     */
    static final int IP_MULTICAST_IF = 16;
    /**
     * This option is used enable SO_LINGER with a timeout
     * on a TCP connection.
     */
    static final int SO_LINGER = 128;
    /**
     * This option is used enable a timeout with a
     * blocking read on TCP connection.
     */
    static final int SO_TIMEOUT = 4102;
}
