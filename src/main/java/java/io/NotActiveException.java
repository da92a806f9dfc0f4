/*
 * Declares an object stream exception with an optional message; ObjectOutputStream throws it when
 * field-writing calls come outside an active object write.
 */
package java.io;

public class NotActiveException extends ObjectStreamException {
    private static final long serialVersionUID = -3893467273049808895L;
    public NotActiveException() {
        super();
    }
    public NotActiveException(String message) {
        super(message);
    }
}
