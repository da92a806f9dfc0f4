package java.lang.reflect;

import com.dallelor.reflect.Tools;

/**
 * <p>
 * <b>Description:</b> Class lookups by VM class number that Field uses.
 * </p>
 */
public final class Method {
    /**
     * Only static helpers; no instances.
     */
    private Method() {
    }

    /**
     * <p>
     * <b>Description:</b> Gets the Class for a class number, or for a primitive type code 4 to 11 (Z C F D B S I J), with
     * <var>dims</var> array dimensions.
     * </p>
     * 
     * @param n class number, or the primitive type code when <var>prim</var> is true
     * @param dims number of array dimensions, 0 for the plain class
     * @param prim true when <var>n</var> is a primitive type code
     * @return the Class described
     */
    static Class getClassClass(int n, int dims, boolean prim) {
        // Type codes 4 to 11 follow prim2class's order from its index 1.
        Class c = prim ? Tools.prim2class(n - 3) : Tools.getStoredClass(n);

        // Type code 6 with dims 2 takes prim2class(3), the third of Z C F D, and gives float[][];
        // dims 0 keeps the class itself.
        if (dims > 0) {
            // An array of zero lengths has the array class with that many dimensions.
            c = Tools.arrayNewInstance2(c, new int[dims]).getClass();
        }

        return c;
    }

    /**
     * <p>
     * <b>Description:</b> True when class <var>sub</var> is class <var>sup</var>, extends it, or implements it.
     * </p>
     * 
     * @param sup the class number of the supertype
     * @param sub the class number of the class tested
     * @return true if an instance of <var>sub</var> is an instance of <var>sup</var>
     */
    static boolean isSuperClass(int sup, int sub) {
        // The chain starts at sub itself, so a class is a superclass of itself.
        for (int c = sub; c != -1; c = Tools.getSuperclassNumber(c)) {
            if (c == sup) {
                return true;
            }
        }

        // Interfaces are checked only when no class in the chain matched.
        return Tools.isInterfaceAssignableFrom(sup, sub);
    }
}
