/*
 * Declares an object stream exception with an optional message; ObjectOutputStream throws it with
 * the class name when no stream descriptor can be found.
 */
package java.io;

public class NotSerializableException extends ObjectStreamException {
    private static final long serialVersionUID = 2906642554793891381L;
    public NotSerializableException() {
        super();
    }
    public NotSerializableException(String message) {
        super(message);
    }
}
