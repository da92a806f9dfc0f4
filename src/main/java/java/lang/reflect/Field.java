package java.lang.reflect;

import com.dallelor.reflect.Tools;

/**
 * <p>
 * <b>Class Hierarchy:</b> java.lang.Object -&gt; java.lang.reflect.AccessibleObject -&gt; java.lang.reflect.Field
 * </p>
 * <p>
 * <b>Description:</b> This class describes a field of a class or interface. A field can be static or non-static.
 * </p>
 * <p>
 * <b>Interfaces:</b> java.lang.reflect.Member
 * </p>
 */
public class Field extends AccessibleObject implements Member {
    private int classNum;
    private int fieldNum;

    private Field() {
    }

    /**
     * <p>
     * <b>Description:</b> Equality with another Field (value, not reference). True iff the two objects are both Fields and refer to the same field
     * number of the same class.
     * </p>
     * <p>
     * <b>Requires:</b> None
     * </p>
     * <p>
     * <b>Modifies:</b> None
     * </p>
     * <p>
     * <b>Effects:</b> Value equality with <var>obj</var>
     * </p>
     * 
     * @param obj The object to be compared.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Field)) {
            return false;
        }

        Field f = (Field) obj;

        return classNum == f.classNum && fieldNum == f.fieldNum;
    }

    /**
     * <p>
     * <b>Description:</b> Gets the value of the field. The first character of the field descriptor selects how the value is read; values of primitive
     * type are returned wrapped in the matching wrapper object.
     * </p>
     * <p>
     * <b>Requires:</b> None
     * </p>
     * <p>
     * <b>Modifies:</b> None
     * </p>
     * <p>
     * <b>Effects:</b>
     * <ul>
     * <li>Field has a primitive type: returns a wrapped value of the field on <var>obj</var></li>
     * <li>Field has a reference type: returns the field's value on <var>obj</var></li>
     * <li>IllegalArgumentException: if the field descriptor is of an unknown type</li>
     * </ul>
     * </p>
     * 
     * @param obj in some cases, the argument whose field is to be retrieved; otherwise, null
     * @return the value of the field
     */
    public Object get(Object obj) throws IllegalArgumentException, IllegalAccessException {
        // The first character of the field descriptor picks the read width and the wrapper. I, C,
        // Z, S and B share the 32-bit read and are narrowed by a cast. J and D use the 64-bit
        // read. F and D reinterpret the raw bits rather than converting them numerically. L
        // and [ return the reference unchanged.
        char fielddesc = getFieldDesc(classNum, fieldNum).charAt(0);

        switch (fielddesc) {
            case 'I':
                return new Integer(getIntFieldValue(obj, classNum, fieldNum));
            case 'C':
                return new Character((char) getIntFieldValue(obj, classNum, fieldNum));
            case 'Z':
                return new Boolean(getIntFieldValue(obj, classNum, fieldNum) != 0);
            case 'S':
                return new Short((short) getIntFieldValue(obj, classNum, fieldNum));
            case 'B':
                return new Byte((byte) getIntFieldValue(obj, classNum, fieldNum));
            case 'J':
                return new Long(getLongFieldValue(obj, classNum, fieldNum));
            case 'F':
                return new Float(Float.intBitsToFloat(getIntFieldValue(obj, classNum, fieldNum)));
            case 'D':
                return new Double(Double.longBitsToDouble(getLongFieldValue(obj, classNum, fieldNum)));
            case 'L':
            case '[':
                return getRefFieldValue(obj, classNum, fieldNum);
            // Any descriptor not handled above ends up here and is reported as an
            // IllegalArgumentException, not returned as null.
            default:
                throw new IllegalArgumentException("invalid type");
        }
    }

    /**
     * These three natives take the class number before the field number, the same order the fields
     * are declared in.
     */
    private static native int getIntFieldValue(Object obj, int cls, int field);

    private static native long getLongFieldValue(Object obj, int cls, int field);

    private static native Object getRefFieldValue(Object obj, int cls, int field);

    /**
     * <p>
     * <b>Description:</b> Gets the value of the field as a boolean. Use the type native method to get the field's type and ensure that it matches the
     * return type. If it does, get the raw 32-bit value from the field and convert it to a boolean.
     * </p>
     * <p>
     * <b>Requires:</b> Field has boolean type
     * </p>
     * <p>
     * <b>Modifies:</b> None
     * </p>
     * <p>
     * <b>Effects:</b> Returns a boolean field on <var>obj</var>
     * </p>
     * 
     * @param obj in some cases, the argument whose field is to be retrieved; otherwise, null
     * @return the value of the field as a boolean
     */
    public boolean getBoolean(Object obj) throws IllegalArgumentException, IllegalAccessException {
        // 0x800000: boolean
        if ((Tools.getFieldType(classNum, fieldNum) & 0xff0000) != 0x800000) {
            // Only a field whose type byte is exactly 0x80 passes. Any other type is rejected,
            // even a numeric one that could be tested for zero.
            throw new IllegalArgumentException("argument type mismatch");
        }

        // The stored 32-bit value counts as true whenever it is nonzero, not only when it is 1.
        return Tools.getFieldValue(obj, classNum, fieldNum) != 0;
    }

    /**
     * <p>
     * <b>Description:</b> Gets the value of a field as a byte. Use the type native method to get the field's type and ensure that it matches the return
     * type. If it does, get the raw 32-bit value from the field and convert it to a byte.
     * </p>
     * <p>
     * <b>Requires:</b> Field has byte type
     * </p>
     * <p>
     * <b>Modifies:</b> None
     * </p>
     * <p>
     * <b>Effects:</b> Returns a byte field on <var>obj</var>
     * </p>
     * 
     * @param obj in some cases, the argument whose field is to be retrieved; otherwise, null
     * @return the value of the field as a byte
     */
    public byte getByte(Object obj) throws IllegalArgumentException, IllegalAccessException {
        // Masking with 0xff0000 keeps only the type byte, so the low 16 bits and the top byte
        // cannot affect the match.
        switch (Tools.getFieldType(classNum, fieldNum) & 0xff0000) {
            case 0x840000: // byte
                // The cast keeps only the low 8 bits of the 32-bit value.
                return (byte) Tools.getFieldValue(obj, classNum, fieldNum);
            default:
                throw new IllegalArgumentException("argument type mismatch");
        }
    }

    /**
     * <p>
     * <b>Description:</b> Gets the value of a field as a char. Use the type native method to get the field's type and ensure that it matches the return
     * type. If it does, get the raw 32-bit value from the field and convert it to a char.
     * </p>
     * <p>
     * <b>Requires:</b> Field has char type
     * </p>
     * <p>
     * <b>Modifies:</b> None
     * </p>
     * <p>
     * <b>Effects:</b> Returns a char field on <var>obj</var>
     * </p>
     * 
     * @param obj in some cases, the argument whose field is to be retrieved; otherwise, null
     * @return the value of the field as a char
     */
    public char getChar(Object obj) throws IllegalArgumentException, IllegalAccessException {
        switch (Tools.getFieldType(classNum, fieldNum) & 0xff0000) {
            case 0x810000: // char
                // The cast keeps the low 16 bits, so the char comes back unsigned.
                return (char) Tools.getFieldValue(obj, classNum, fieldNum);
            default:
                throw new IllegalArgumentException("argument type mismatch");
        }
    }

    /**
     * <p>
     * <b>Description:</b> Returns the Class that declared this field
     * </p>
     * <p>
     * <b>Requires:</b> None
     * </p>
     * <p>
     * <b>Modifies:</b> None
     * </p>
     * <p>
     * <b>Effects:</b>
     * <ul>
     * <li>Returns the Class Field.classNum, or null if it cannot be found
     * </ul>
     * </p>
     * 
     * @return the Class of the Field.
     */
    public Class getDeclaringClass() {
        Class ret;

        // Any exception from the class lookup is swallowed, so callers must expect null instead of
        // an exception.
        try {
            // The dimension is 0 and the flag is false, which asks for the plain declaring class
            // and never an array class.
            ret = Method.getClassClass(classNum, 0, false);
        } catch (Exception e) {
            ret = null;
        }

        return ret;
    }

    /**
     * <p>
     * <b>Description:</b> Gets the value of a field as a double. This method determines the type of the field (using the type native method) and
     * performs a widening conversion to double to obtain the final result. Byte, short, int, float and double fields are accepted.
     * </p>
     * <p>
     * <b>Requires:</b> Field can be converted to double
     * </p>
     * <p>
     * <b>Modifies:</b> None
     * </p>
     * <p>
     * <b>Effects:</b> Returns a double field on <var>obj</var>
     * </p>
     * 
     * @param obj in some cases, the argument whose field is to be retrieved; otherwise, null
     * @return the value of the field as a double
     */
    public double getDouble(Object obj) throws IllegalArgumentException, IllegalAccessException {
        switch (Tools.getFieldType(classNum, fieldNum) & 0xff0000) {
            case 0x840000: // byte
                // Byte, int and short values widen from int to double exactly, with no loss.
                return Tools.getFieldValue(obj, classNum, fieldNum);
            case 0x860000: // int
                return Tools.getFieldValue(obj, classNum, fieldNum);
            case 0x850000: // short
                return Tools.getFieldValue(obj, classNum, fieldNum);
            case 0x820000: // float
                // The 32-bit value is read back as float bits first, then widened, so a float
                // field keeps its value rather than being converted as an integer.
                return Float.intBitsToFloat(Tools.getFieldValue(obj, classNum, fieldNum));
            case 0x830000: // double
                // A double uses the 64-bit read, and its bits are reinterpreted rather than
                // converted.
                return Double.longBitsToDouble(Tools.getWideFieldValue(obj, classNum, fieldNum));
            default:
                throw new IllegalArgumentException("argument type mismatch");
        }
    }

    /**
     * <p>
     * <b>Description:</b> Gets the value of a field as a float. This method determines the type of the field (using the type native method) and
     * performs a widening conversion to float to obtain the final result. Byte, short, int and float fields are accepted.
     * </p>
     * <p>
     * <b>Requires:</b> Field can be converted to float
     * </p>
     * <p>
     * <b>Modifies:</b> None
     * </p>
     * <p>
     * <b>Effects:</b> Returns a float field on <var>obj</var>
     * </p>
     * 
     * @param obj in some cases, the argument whose field is to be retrieved; otherwise, null
     * @return the value of the field as a float
     */
    public float getFloat(Object obj) throws IllegalArgumentException, IllegalAccessException {
        // A double field is not in this list, because narrowing a double to float would lose
        // precision.
        switch (Tools.getFieldType(classNum, fieldNum) & 0xff0000) {
            case 0x840000: // byte
                return Tools.getFieldValue(obj, classNum, fieldNum);
            case 0x860000: // int
                // An int widened to float can lose low-order digits when its magnitude is above
                // 2^24. For example, 16777217 comes back as 16777216.0f.
                return Tools.getFieldValue(obj, classNum, fieldNum);
            case 0x850000: // short
                return Tools.getFieldValue(obj, classNum, fieldNum);
            case 0x820000: // float
                return Float.intBitsToFloat(Tools.getFieldValue(obj, classNum, fieldNum));
            default:
                throw new IllegalArgumentException("argument type mismatch");
        }
    }

    /**
     * <p>
     * <b>Description:</b> Gets the value of a field as an int. This method determines the type of the field (using the type native method) and performs
     * a widening conversion to int to obtain the final result. Byte, short and int fields are accepted.
     * </p>
     * <p>
     * <b>Requires:</b> Field can be converted to int
     * </p>
     * <p>
     * <b>Modifies:</b> None
     * </p>
     * <p>
     * <b>Effects:</b> Returns an int field on <var>obj</var>
     * </p>
     * 
     * @param obj in some cases, the argument whose field is to be retrieved; otherwise, null
     * @return the value of the field as an int
     */
    public int getInt(Object obj) throws IllegalArgumentException, IllegalAccessException {
        // Only byte, int and short widen to int. Char is not accepted here even though it would
        // fit.
        switch (Tools.getFieldType(classNum, fieldNum) & 0xff0000) {
            case 0x840000: // byte
                return Tools.getFieldValue(obj, classNum, fieldNum);
            case 0x860000: // int
                return Tools.getFieldValue(obj, classNum, fieldNum);
            case 0x850000: // short
                return Tools.getFieldValue(obj, classNum, fieldNum);
            default:
                throw new IllegalArgumentException("argument type mismatch");
        }
    }

    /**
     * <p>
     * <b>Description:</b> Gets the value of a field as a long. This method determines the type of the field (using the type native method) and performs
     * a widening conversion to long to obtain the final result. Byte, short, int and long fields are accepted.
     * </p>
     * <p>
     * <b>Requires:</b> Field can be converted to long
     * </p>
     * <p>
     * <b>Modifies:</b> None
     * </p>
     * <p>
     * <b>Effects:</b> Returns a long field on <var>obj</var>
     * </p>
     * 
     * @param obj in some cases, the argument whose field is to be retrieved; otherwise, null
     * @return the value of the field as a long
     */
    public long getLong(Object obj) throws IllegalArgumentException, IllegalAccessException {
        switch (Tools.getFieldType(classNum, fieldNum) & 0xff0000) {
            case 0x840000: // byte
                return Tools.getFieldValue(obj, classNum, fieldNum);
            case 0x860000: // int
                return Tools.getFieldValue(obj, classNum, fieldNum);
            case 0x850000: // short
                return Tools.getFieldValue(obj, classNum, fieldNum);
            case 0x870000: // long
                // A long field needs the 64-bit read. The three narrower types take the 32-bit
                // value, which Java sign-extends on return.
                return Tools.getWideFieldValue(obj, classNum, fieldNum);
            default:
                throw new IllegalArgumentException("argument type mismatch");
        }
    }

    /**
     * <p>
     * <b>Description:</b> Gets the access modifiers of this Field.
     * </p>
     * <p>
     * <b>Requires:</b> None
     * </p>
     * <p>
     * <b>Modifies:</b> None
     * </p>
     * <p>
     * <b>Effects:</b> Returns the access modifier <var>m</var>
     * </p>
     * 
     * @return the access modifier integer representing this Field's access modifiers
     * @see #toString
     * @see Modifier
     */
    public int getModifiers() {
        // This forwards the native modifier bits unchanged. toString decodes the same bits with
        // Modifier.toString.
        return getModifiers0(classNum, fieldNum);
    }

    private static native int getModifiers0(int cls, int field);

    /**
     * <p>
     * <b>Description:</b> Gets the name of this field.
     * </p>
     * <p>
     * <b>Requires:</b> None
     * </p>
     * <p>
     * <b>Modifies:</b> None
     * </p>
     * <p>
     * <b>Effects:</b> Returns this Field's name
     * </p>
     * 
     * @return This Field's name
     * @see #getDeclaringClass
     * @see #getType
     */
    public String getName() {
        return getFieldName(classNum, fieldNum);
    }

    private static native String getFieldName(int cls, int field);

    private static native String getFieldDesc(int cls, int field);

    /**
     * <p>
     * <b>Description:</b> Gets the value of the this Field as a short. This method determines the type of the field (using the type native method) and
     * performs a widening conversion to short to obtain the final result. Byte and short fields are accepted.
     * </p>
     * <p>
     * <b>Requires:</b> Field can be converted to short
     * </p>
     * <p>
     * <b>Modifies:</b> None
     * </p>
     * <p>
     * <b>Effects:</b> Returns a short field on <var>obj</var>
     * </p>
     * 
     * @param obj in some cases, the argument whose field is to be retrieved; otherwise, null
     * @return the value of the field as a short
     */
    public short getShort(Object obj) throws IllegalArgumentException, IllegalAccessException {
        switch (Tools.getFieldType(classNum, fieldNum) & 0xff0000) {
            case 0x840000: // byte
                // Both cases cast to short. For a byte field the value is already within byte
                // range, so the cast does not change it.
                return (short) Tools.getFieldValue(obj, classNum, fieldNum);
            case 0x850000: // short
                return (short) Tools.getFieldValue(obj, classNum, fieldNum);
            default:
                throw new IllegalArgumentException("argument type mismatch");
        }
    }

    /**
     * <p>
     * <b>Description:</b> Returns the Class representing the value that this field holds.
     * </p>
     * <p>
     * <b>Requires:</b> None
     * </p>
     * <p>
     * <b>Modifies:</b> None
     * </p>
     * <p>
     * <b>Effects:</b> Returns the type of this Field; IllegalArgumentException if the primitive type is unknown
     * </p>
     * 
     * @return An object of class Class that represents the type of this Field
     * @see #equals
     * @see #getName
     */
    public Class getType() {
        Class ret = null;
        // ftype packs several fields into one int. The low 16 bits are a type or class number, the
        // top byte marks an array when it is 0xFF, bits 16-23 are the type byte, and bits 20-22
        // are the array dimension.
        int ftype = Tools.getFieldType(classNum, fieldNum);
        // Figure out the type of this field...
        int atype = ftype & 0x0000FFFF;
        int etype = (ftype & 0xFF000000) >>> 24;
        int btype = (ftype & 0x00FF0000) >>> 16;
        // adim overlaps the high nibble of btype, so the dimension and the 0x80 primitive flag
        // share that byte.
        int adim = (ftype & 0x00700000) >>> 20;

        // 0xFF in the top byte marks an array field
        if (etype == 255) {
            // For an array, the element kind comes from the low nibble of btype. Nibble 8 means
            // Object elements, which are resolved to a class number by looking up the empty name.
            if ((btype & 0xF) == 8) {
                atype = Tools.getDaClassNumber(""); // is an array of Objects
            } else {
                // Other nibbles are shifted by 4 onto the primitive codes switched on below. For
                // example, btype 0x86 gives atype 10, which maps to int.class.
                atype = (btype & 0xF) + 4;
            }
        }

        // A high nibble of exactly 0x80 means primitive, and atype must then be one of 4 to 11.
        // Any other atype throws rather than returning null.
        if ((btype & 0xF0) == 0x80) {
            switch (atype) {
                case 4:
                    ret = boolean.class;

                    break;
                case 5:
                    ret = char.class;

                    break;
                case 6:
                    ret = float.class;

                    break;
                case 7:
                    ret = double.class;

                    break;
                case 8:
                    ret = byte.class;

                    break;
                case 9:
                    ret = short.class;

                    break;
                case 10:
                    ret = int.class;

                    break;
                case 11:
                    ret = long.class;

                    break;
                default:
                    // The message includes the whole packed type in hex to help with diagnosis.
                    throw new IllegalArgumentException("I have no idea what type this is: " + Integer.toHexString(ftype));
            }
        } else {
            try {
                // Reference and array types are resolved by class number and dimension. The last
                // argument passes the 0x80 flag bit, and it is false whenever the high nibble is
                // not 0x80. A lookup failure yields null, as in getDeclaringClass.
                ret = Method.getClassClass(atype, adim, (btype & 0x80) == 0x80);
            } catch (Exception e) {
                ret = null;
            }
        }

        return ret;
    }

    /**
     * <p>
     * <b>Description:</b> Sets a field of <var>obj</var> to have value <var>val</var>. A primitive field requires <var>val</var> to be exactly the
     * matching wrapper object; a non-array reference field requires <var>val</var> to be null or an instance of the field's class.
     * </p>
     * <p>
     * <b>Requires:</b> None
     * </p>
     * <p>
     * <b>Modifies:</b> <var>obj</var> &lt;this&gt;
     * </p>
     * <p>
     * <b>Effects:</b>
     * <ul>
     * <li>If no error occurs, sets a field of <var>obj</var> to <var>val</var>
     * <li>IllegalArgumentException: if <var>val</var> does not match the field's type
     * </ul>
     * </p>
     * 
     * @param obj the object whose field should be modified; if this is a static field, this argument's value doesn't matter
     * @param val the new value for the field
     */
    public void set(Object obj, Object val) throws IllegalArgumentException, IllegalAccessException {
        // The type is read once, and the same value drives both the primitive dispatch and the
        // reference check below.
        int ftype = Tools.getFieldType(classNum, fieldNum);

        switch (ftype & 0xff0000) {
            case 0x860000: // int

                // A primitive field needs exactly its own wrapper class. No widening is done, so
                // an Integer passed for a long field is rejected.
                if (val instanceof Integer) {
                    int wval = ((Integer) val).intValue();

                    Tools.setFieldValue(obj, classNum, fieldNum, wval);
                    break;
                }
                throw new IllegalArgumentException("argument type mismatch");

            case 0x850000: // short

                if (val instanceof Short) {
                    short wval = ((Short) val).shortValue();

                    Tools.setFieldValue(obj, classNum, fieldNum, wval);
                    break;
                }
                throw new IllegalArgumentException("argument type mismatch");

            case 0x800000: // boolean

                if (val instanceof Boolean) {
                    // The boolean is stored as 1 or 0, which matches getBoolean treating any
                    // nonzero value as true.
                    int wval = (((Boolean) val).booleanValue()) ? 1 : 0;

                    Tools.setFieldValue(obj, classNum, fieldNum, wval);
                    break;
                }
                throw new IllegalArgumentException("argument type mismatch");

            case 0x810000: // char

                if (val instanceof Character) {
                    char wval = ((Character) val).charValue();

                    Tools.setFieldValue(obj, classNum, fieldNum, wval);
                    break;
                }
                throw new IllegalArgumentException("argument type mismatch");

            case 0x840000: // byte

                if (val instanceof Byte) {
                    byte wval = ((Byte) val).byteValue();

                    Tools.setFieldValue(obj, classNum, fieldNum, wval);
                    break;
                }
                throw new IllegalArgumentException("argument type mismatch");

            case 0x830000: // double

                if (val instanceof Double) {
                    // Double and long values are written through the 64-bit setter as raw bits,
                    // and float values are written through the 32-bit setter as raw bits.
                    long wval = Double.doubleToLongBits(((Double) val).doubleValue());

                    Tools.setWideFieldValue(obj, classNum, fieldNum, wval);
                    break;
                }
                throw new IllegalArgumentException("argument type mismatch");

            case 0x820000: // float

                if (val instanceof Float) {
                    int wval = Float.floatToIntBits(((Float) val).floatValue());

                    Tools.setFieldValue(obj, classNum, fieldNum, wval);
                    break;
                }
                throw new IllegalArgumentException("argument type mismatch");

            case 0x870000: // long

                if (val instanceof Long) {
                    long wval = ((Long) val).longValue();

                    Tools.setWideFieldValue(obj, classNum, fieldNum, wval);
                    break;
                }
                throw new IllegalArgumentException("argument type mismatch");

            // Any type byte not listed above is handled here as a reference or array field.
            default:
                // Ok, we have an object. (or array)
                if (val != null) {
                    // Nonzero dimension bits mark an array field. Arrays are stored without
                    // checking the element type.
                    if ((ftype & 0x700000) != 0) {
                        // arrays are stored without a type check
                        Tools.setObjectFieldValue(obj, classNum, fieldNum, val);
                    } else {
                        // check superclass

                        if (Method.isSuperClass(ftype & 0xffff, Tools.getDaClassNumber(val))) {
                            // A non-array field accepts the value only if the field's class
                            // number, taken from the low 16 bits, is a superclass of the value's
                            // class.
                            Tools.setObjectFieldValue(obj, classNum, fieldNum, val);
                        } else {
                            throw new IllegalArgumentException("argument type mismatch");
                        }
                    }
                } else {
                    // Null is always accepted for a reference field, with no type check.
                    Tools.setObjectFieldValue(obj, classNum, fieldNum, null);
                }

                break;
        }
    }

    /**
     * <p>
     * <b>Description:</b> Sets a field of <var>obj</var> to an explicit boolean value <var>val</var>.
     * </p>
     * <p>
     * <b>Requires:</b> Field is a boolean
     * </p>
     * <p>
     * <b>Modifies:</b> <var>obj</var> &lt;this&gt;
     * </p>
     * <p>
     * <b>Effects:</b> If no error occurs, sets a field of <var>obj</var> to <var>val</var>
     * </p>
     * 
     * @param obj the object whose field should be modified; if this is a static field, then this argument's value doesn't matter
     * @param val the new value for the field
     */
    public void setBoolean(Object obj, boolean val) throws IllegalArgumentException, IllegalAccessException {
        // Each typed setter converts the value to its stored form first, then checks the type
        // byte, and only writes after the check passes. A mismatch therefore leaves the field
        // unchanged.
        int ftype = Tools.getFieldType(classNum, fieldNum);

        // The boolean is stored as 1 or 0, the same encoding set uses.
        int wval = (val) ? 1 : 0;

        if ((ftype & 0xff0000) != 0x800000) {
            throw new IllegalArgumentException("argument type mismatch");
        }

        Tools.setFieldValue(obj, classNum, fieldNum, wval);
    }

    /**
     * <p>
     * <b>Description:</b> Sets a field of <var>obj</var> to the value <var>val</var>, as a byte.
     * </p>
     * <p>
     * <b>Requires:</b> Field is a byte
     * </p>
     * <p>
     * <b>Modifies:</b> <var>obj</var> &lt;this&gt;
     * </p>
     * <p>
     * <b>Effects:</b> If no error occurs, sets a field of <var>obj</var> to <var>val</var>
     * </p>
     * 
     * @param obj the object whose field should be modified; if this is a static field, then this argument's value doesn't matter
     * @param val the new value for the field
     */
    public void setByte(Object obj, byte val) throws IllegalArgumentException, IllegalAccessException {
        int ftype = Tools.getFieldType(classNum, fieldNum);

        if ((ftype & 0xff0000) != 0x840000) {
            throw new IllegalArgumentException("argument type mismatch");
        }

        Tools.setFieldValue(obj, classNum, fieldNum, val);
    }

    /**
     * <p>
     * <b>Description:</b> Sets a field of <var>obj</var> to the value <var>val</var>, as a char.
     * </p>
     * <p>
     * <b>Requires:</b> Field is a char
     * </p>
     * <p>
     * <b>Modifies:</b> <var>obj</var> &lt;this&gt;
     * </p>
     * <p>
     * <b>Effects:</b> If no error occurs, sets a field of <var>obj</var> to <var>val</var>
     * </p>
     * 
     * @param obj the object whose field should be modified; if this is a static field, then this argument's value doesn't matter
     * @param val the new value for the field
     */
    public void setChar(Object obj, char val) throws IllegalArgumentException, IllegalAccessException {
        int ftype = Tools.getFieldType(classNum, fieldNum);

        if ((ftype & 0xff0000) != 0x810000) {
            throw new IllegalArgumentException("argument type mismatch");
        }

        Tools.setFieldValue(obj, classNum, fieldNum, val);
    }

    /**
     * <p>
     * <b>Description:</b> Sets a field of <var>obj</var> to the value <var>val</var>, as a double.
     * </p>
     * <p>
     * <b>Requires:</b> Field is a double
     * </p>
     * <p>
     * <b>Modifies:</b> <var>obj</var> &lt;this&gt;
     * </p>
     * <p>
     * <b>Effects:</b> If no error occurs, sets a field of <var>obj</var> to <var>val</var>
     * </p>
     * 
     * @param obj the object whose field should be modified; if this is a static field, then this argument's value doesn't matter
     * @param val the new value for the field
     */
    public void setDouble(Object obj, double val) throws IllegalArgumentException, IllegalAccessException {
        int ftype = Tools.getFieldType(classNum, fieldNum);

        // The double is stored by its raw 64-bit pattern, so NaN payloads and -0.0 are kept.
        long wval = Double.doubleToLongBits(val);

        if ((ftype & 0xff0000) != 0x830000) {
            throw new IllegalArgumentException("argument type mismatch");
        }

        Tools.setWideFieldValue(obj, classNum, fieldNum, wval);
    }

    /**
     * <p>
     * <b>Description:</b> Sets a field of <var>obj</var> to the value <var>val</var>, as a float.
     * </p>
     * <p>
     * <b>Requires:</b> Field is a float
     * </p>
     * <p>
     * <b>Modifies:</b> <var>obj</var> &lt;this&gt;
     * </p>
     * <p>
     * <b>Effects:</b> If no error occurs, sets a field of <var>obj</var> to <var>val</var>
     * </p>
     * 
     * @param obj the object whose field should be modified; if this is a static field, then this argument's value doesn't matter
     * @param val the new value for the field
     */
    public void setFloat(Object obj, float val) throws IllegalArgumentException, IllegalAccessException {
        int ftype = Tools.getFieldType(classNum, fieldNum);

        // The float is stored by its raw 32-bit pattern, which is what getFloat and get read back
        // with intBitsToFloat.
        int wval = Float.floatToIntBits(val);

        if ((ftype & 0xff0000) != 0x820000) {
            throw new IllegalArgumentException("argument type mismatch");
        }

        Tools.setFieldValue(obj, classNum, fieldNum, wval);
    }

    /**
     * <p>
     * <b>Description:</b> Sets a field of <var>obj</var> to the value <var>val</var>, as an int.
     * </p>
     * <p>
     * <b>Requires:</b> Field is a int
     * </p>
     * <p>
     * <b>Modifies:</b> <var>obj</var> &lt;this&gt;
     * </p>
     * <p>
     * <b>Effects:</b> If no error occurs, sets a field of <var>obj</var> to <var>val</var>
     * </p>
     * 
     * @param obj the object whose field should be modified; if this is a static field, then this argument's value doesn't matter
     * @param val the new value for the field
     */
    public void setInt(Object obj, int val) throws IllegalArgumentException, IllegalAccessException {
        int ftype = Tools.getFieldType(classNum, fieldNum);

        // No narrowing is allowed. An int cannot be written into a byte, short or char field
        // through this method.
        if ((ftype & 0xff0000) != 0x860000) {
            throw new IllegalArgumentException("argument type mismatch");
        }

        Tools.setFieldValue(obj, classNum, fieldNum, val);
    }

    /**
     * <p>
     * <b>Description:</b> Sets a field of <var>obj</var> to the value <var>val</var>, as a long.
     * </p>
     * <p>
     * <b>Requires:</b> Field is a long
     * </p>
     * <p>
     * <b>Modifies:</b> <var>obj</var> &lt;this&gt;
     * </p>
     * <p>
     * <b>Effects:</b> If no error occurs, sets a field of <var>obj</var> to <var>val</var>
     * </p>
     * 
     * @param obj the object whose field should be modified; if this is a static field, then this argument's value doesn't matter
     * @param val the new value for the field
     */
    public void setLong(Object obj, long val) throws IllegalArgumentException, IllegalAccessException {
        int ftype = Tools.getFieldType(classNum, fieldNum);

        // Only a long field is accepted. Smaller integer fields are rejected rather than
        // truncated.
        if ((ftype & 0xff0000) != 0x870000) {
            throw new IllegalArgumentException("argument type mismatch");
        }

        Tools.setWideFieldValue(obj, classNum, fieldNum, val);
    }

    /**
     * <p>
     * <b>Description:</b> Sets a field of <var>obj</var> to the value <var>val</var>, as a short.
     * </p>
     * <p>
     * <b>Requires:</b> Field is a short
     * </p>
     * <p>
     * <b>Modifies:</b> <var>obj</var> &lt;this&gt;
     * </p>
     * <p>
     * <b>Effects:</b> If no error occurs, sets a field of <b>obj</b> to <b>val</b>
     * </p>
     * 
     * @param obj the object whose field should be modified; if this is a static field, then this argument's value doesn't matter
     * @param val the new value for the field
     */
    public void setShort(Object obj, short val) throws IllegalArgumentException, IllegalAccessException {
        int ftype = Tools.getFieldType(classNum, fieldNum);

        if ((ftype & 0xff0000) != 0x850000) {
            throw new IllegalArgumentException("argument type mismatch");
        }

        Tools.setFieldValue(obj, classNum, fieldNum, val);
    }

    /**
     * <p>
     * <b>Description:</b> Gets the string representation of this field. This consists of the access modifiers, followed by the field's type, then the
     * declaring class name and the field name separated by a period.
     * </p>
     * <p>
     * <b>Requires:</b> None
     * </p>
     * <p>
     * <b>Modifies:</b> None
     * </p>
     * <p>
     * <b>Effects:</b> Returns a string representation of this Field
     * </p>
     * 
     * @return This Field's string representation
     * @see #getModifiers
     */
    public String toString() {
        StringBuffer ret = new StringBuffer();
        // The output format is the modifiers, a space, the type, a space, then
        // declaringClass.name.
        ret.append(Modifier.toString(getModifiers0(classNum, fieldNum)));
        ret.append(' ');
        // getType can return null when the class lookup fails, and this call would then throw.
        ret.append(getType().toString());
        ret.append(' ');
        ret.append(Tools.getClassNameFromNum(classNum));
        ret.append('.');
        ret.append(Tools.getFieldName(classNum, fieldNum));

        return ret.toString();
    }

    /**
     * This maps the primitive codes 4 to 11, the same codes getType uses, to their descriptor
     * letters. Any other code gives 'G'.
     */
    private char type2char(int type) {
        switch (type) {
            case 4:
                return 'Z';
            case 5:
                return 'C';
            case 6:
                return 'F';
            case 7:
                return 'D';
            case 8:
                return 'B';
            case 9:
                return 'S';
            case 10:
                return 'I';
            case 11:
                return 'J';
            default:
                return 'G';
        }
    }
}
