package java.lang.reflect;

/**
 * <p>
 * <b>Description:</b> Identifies a member of a class: its declaring class, its name and its modifiers.
 * </p>
 */
public interface Member {
    public Class getDeclaringClass();

    public String getName();

    /**
     * Bits as defined by Modifier, such as STATIC and TRANSIENT.
     */
    public int getModifiers();
}
