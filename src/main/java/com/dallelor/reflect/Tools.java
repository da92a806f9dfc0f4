package com.dallelor.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * This class is a few little hidden functions in the VM.
 */
public class Tools
{

   /**
    * Only static members; no instances.
    */
   private Tools() 
   {
   }

   /**
    * Resolved by name through the native lookup when this class is initialized.
    */
   public static final int cloneableClassNum = Tools.getClassNumber("java.lang.Cloneable");
   public static final int serializableClassNum = Tools.getClassNumber("java.io.Serializable");
   public static final int externalizableClassNum = Tools.getClassNumber("java.io.Externalizable");
   public static final int stringClassNum = Tools.getClassNumber("java.lang.String");

   public static native int getMethodCount(int classnum);

   public static native int getFieldCount(int classnum);

   /** 
    * Gets the name of a class from its class number.
    */

   public static native String getClassNameFromNum( int classnum );

   public static native Class getStoredClass(int classnum);

   public static native int runInitializer( int classnum );

   public static native int getDaClassNumber( Object o );

   public static native int getClassNumberFromClass( Class c );

   public static native int getClassNumber( String s );

   /** Returns -1 if classnum is the class "Object" */

   public static native int getSuperclassNumber(int classnum);

   public static native int getAccessFlags(int classnum);

   /**
    * Sets a one-word field in an object.
    * This is by field ID so its irregardless of changes in overloading
    * @see #getFieldCount
    * @see #getClassNumber
    * @see #getMethodCount
    *
    * @param o Object to set field in - null if static field
    * @param classnum the class number info
    * @param fieldnum the field number (not normal field index)
    * @param value the new value to set it to
    */
   public static native void setFieldValue( Object o, int classnum, int fieldnum, int value );

   /**
    * Sets a one-word field in an object.
    * This is by field ID so its irregardless of changes in overloading
    * @see #getFieldCount
    * @see #getClassNumber
    * @see #getMethodCount
    */
   public static native void setObjectFieldValue(
      Object o, int classnum, int fieldnum, Object value);

   /**
    * Sets a two-word field in an object.
    * This is by field ID so its irregardless of changes in overloading
    * @see #getFieldCount
    * @see #getClassNumber
    * @see #getMethodCount
    *
    * @see #setFieldValue
    */
   public static native void setWideFieldValue( 
      Object o, int classnum, int fieldnum, long value);

   /**
    * Gets a one-word value from a field.
    * This is by field ID so its irregardless of changes in overloading
    * @see #getFieldCount
    * @see #getClassNumber
    * @see #getMethodCount
    *
    * <h2>Warning:</h2> no change in field type checking is done....
    * @see #setFieldValue
    */
   public static native int getFieldValue( Object o, int classnum, int fieldnum );

   /**
    * Gets a one-word value from a field.
    * This is by field ID so its irregardless of changes in
    * overloading.  If an Object is wrapped as a primitive, the
    * corresponding object type will be returned.
    * @see #getFieldCount
    * @see #getClassNumber
    * @see #getMethodCount
    *
    * <h2>Warning:</h2> no change in field type checking is done....
    * @see #setFieldValue
    */
   public static native Object getObjectFieldValue( 
      Object o, int classnum, int fieldnum );

   /**
    * Gets a long from a field.
    * This is by field ID so its irregardless of changes in overloading
    * @see #getFieldCount
    * @see #getClassNumber
    * @see #getMethodCount
    *
    * <h2>Warning:</h2> no change in field type checking is done....
    * @see #setFieldValue
    */
   public static native long getWideFieldValue( Object o, int classnum, int fieldnum );

   /**
    * Gets printable name of a field
    */
   public static native String getFieldString( int classnum, int fieldnum );

   /**
    * Gets the type of a field.
    */
   public static native int getFieldType( int classnum, int fieldnum );

   /**
    * Gets the modifiers for a class, field, or method
    */
   public static native int getModifiers0( int classnum, int memberNum );

   /**
    * Gets the method name for a class.
    * @param classnum Class you want to get the method name from.
    * @param methodnum The index to the method count (not an index into
    * the class itself, but the internal VM api).
    * @see #getMethodByteArray
    */
   public static native String getMethodString(int classnum, int methodnum, int flags);

   /**
    * Computes method string for a class
    * @see #getMethodString
    */
   public static String getMethodName( int classnum, int methodnum )
   {
      return getMethodString(classnum,methodnum,0);
   }

   public static native int getMethodPrimitive( int classnum, int methodnum, int flags );

   public static native byte[] getMethodByteArray(int classnum, int methodnum, int flags);

   /**
    * This will invoke the specified method, w/ the specified input
    * parameters
    * @param classnum 
    */
   public static native long invoke0( int classnum, int methodnum, int[] input );

   /**
    * Looks up a method of a class by name.
    */
   public static native short findMethodByName( int classnum, String name );
   public static native int findMethodByName2( int classnum, String name );

   /**
    * Looks up a field of a class by name.
    */
   public static native short findFieldByName( int classnum, String name );

   /**
    * Looks up a field of a class by name.
    */
   public static native short findFieldByName2( int classnum, String name );

   /**
    * Looks up a method by its index.
    */
   public static native short findMethodByIndex( int index );

   public static native Field getFieldClass( int classnum, int fieldnum );

   public static native Method getMethodClass( int classnum, int methodnum );

   public static native Constructor getConstructorClass( int classnum, int methodnum );


   //----------------------
   // ARRAY OPERATIONS
   //----------------------

   public static final int OBJ_TYPE_MGC = 52;

   public static final int ARR_TYPE_MGC = 201;

   public static final int REF_ARR_TYPE_MGC = 213;

   public static final int PRIM_TYPE_MGC = 139;

   /**
    * The four REFLECT_ flags are separate single bits, so they can be combined with OR and tested
    * with a mask.
    */
   public static final int REFLECT_CLASS_FLAG = 128;

   public static final int REFLECT_INTERFACE_FLAG = 64;

   public static final int REFLECT_PRIM_ARRAY_FLAG = 32;

   public static final int REFLECT_OBJ_ARRAY_FLAG = 16;

   /** (void)array_set( array, ind, ARRAY_SET_BYTE, 0, val)   */
   public static final int ARRAY_SET_BYTE = 0;

   /** (void)array_set( array, ind, ARRAY_SET_SHORT, 0, val)   */
   public static final int ARRAY_SET_SHORT = 1;

   /**
    * ARRAY_ values 0 to 12 are the op argument to array_set. The comments above each op show which
    * argument carries the value.
    */
   public static final int ARRAY_SET_INT = 2;

   /** (void)array_set( array, ind, ARRAY_SET_OBJECT, val, 0)   */
   public static final int ARRAY_SET_OBJECT = 3;

   public static final int ARRAY_SET_LONG = 4;

   /** val = (byte)array_set( array, ind, ARRAY_GET_BYTE, 0, 0)   */
   public static final int ARRAY_GET_BYTE = 5;

   /** val = (short)array_set( array, ind, ARRAY_GET_SHORT, 0, 0)   */
   public static final int ARRAY_GET_SHORT = 6;

   public static final int ARRAY_GET_INT = 7;

   public static final int ARRAY_GET_LONG = 8;

   /** Get array type XOR 128 */
   public static final int ARRAY_GET_TAG = 9;

   public static final int ARRAY_GET_LENGTH = 10;

   public static final int ARRAY_GET_CLASS_TYPE = 11;

   public static final int ARRAY_GET_DIM = 12;

   /** 
    * Use this to get or set elements of arrays (nothing else really
    * uses it).<br /> Works with object arrays and primitive arrays.
    * <br /> Important note:  No length checking is done.
    */
   public static native long array_set( 
      Object vec, int off, int op, int type, Object objval, long val );

   /**
    * Array manipulation code.
    * Works for multi-dim arrays as well.
    */
   public static native Object arrayNewInstance( Class c, int len );

   public static native Object arrayNewInstance2( Class c, int[] dims );

   /**
    * Native function that returns a 64-bit pointer to the object's
    * handle.  This pointer may not be relied on for persistent
    * storage, however the object referenced here by the return
    * value can still be collected by the GC.
    * @param o The object to get the long value of.
    * @return The long representation of the object's pointer
    *         reference.
    */
   public static native long obj2long( Object o );

   /**
    * Native function that will convert a long into an object.
    */
   public static native Object long2obj( long l );

   /**
    * Allocate's a class and returns it, but will <b>not</b>
    * run initializers.
    */
   public static native Object allocateClass( Class myClass );

   /**
    * Gets the stack trace from this context.
    */
   public static native int getStackTrace( int[] input );

   /**
    * Returns an array of interfaces that the class implements.
    */
   public static native int[] getInterfacesNative(int classnum);


   /** 
    * Converts the interface number (inum) to a method number (mnum)
    * @return -1 upon failure
    */
   public static native int inum2mnum( int classnum, int inum );


   /*-------------------------------------------------------------
    * CLASS UTILITIES
    *-------------------------------------------------------------*/

   public static native int strcmpM(String a, String b);

   public static native int strcmpF(String a, String b);



   /**
    * Builds the method descriptor from the native signature bytes
    * of a method.
    * @see #getMethodString
    */
   public static String getFullMethodDescriptor(int classnum, int methodnum)
   {
      // One entry per parameter plus the return type
      byte[] entry = getMethodByteArray(classnum,methodnum,1);

      StringBuffer sb = new StringBuffer();
      sb.append('(');

      // Index order matches prim2char: a primitive entry's low nibble selects its letter here.
      char c,t[] = "VZCFDBSIJ".toCharArray();
      for (int q,i=0; i<entry.length; i++) 
      {
         // Bits 4 to 6 give the number of array dimensions, written as that many '[' before the
         // type.
         q = (entry[i] & 0x70) >> 4;
         // High bit set means a primitive. Otherwise the entry is a reference, marked 'O', and
         // takes three bytes.
         c = ((entry[i] & 0x80)==128?t[entry[i]&0xf]:'O');

         // The last entry is the return type, so ')' goes just before it. A reference entry spans
         // 3 bytes, which is why it is checked 3 from the end.
         if (i+(c=='O'?3:1)==entry.length) sb.append(')');

         while (q-- > 0) sb.append('[');

         // primitive?
         if (c != 'O') sb.append(c);

         // its a reference, so append the class name
         else 
         {
            // Moves past the two class-number bytes so the loop resumes at the next entry.
            i += 2;
            // Little-endian 16-bit class number: bytes 0x34 0x12 give 0x1234.
            int n = (entry[i-1]&0xFF) | ((entry[i]&0xFF)<<8);
            // Dots become slashes for descriptor form: java.lang.String gives Ljava/lang/String;.
            sb.append('L').append(getClassNameFromNum(n).replace('.','/')).append(';');
         }
      }

      return sb.toString();
   }

   /**
    * Returns the name of a field.
    * @see #getFieldString
    */
   public static String getFieldName(int classnum, int fieldnum)
   {
      return getFieldString(classnum,fieldnum);
   }

   public static char prim2char( int ptype ) 
   {
      // Valid ptype is 0 to 9; any other value throws ArrayIndexOutOfBoundsException.
      return (new char[]{'V','Z','C','F','D','B','S','I','J','G'})[ptype];
   }

   public static Class prim2class(int ptype)
   {
      // Accepts only 0 to 8, in the same order as prim2char. ptype 9 has no entry here and throws
      // ArrayIndexOutOfBoundsException.
      return new Class[]{
         Void.TYPE, Boolean.TYPE, Character.TYPE,
         Float.TYPE, Double.TYPE,
         Byte.TYPE, Short.TYPE, Integer.TYPE, Long.TYPE
      }[ptype];
   }

   public static native void markClassFindable(int classnum);

   /**
    * Checks if the first class is assignable from the second.
    * ie, checks if <code>obj instanceof Class2</code> works when
    *    the two classes are <code>Class2</code> and type of
    *    <code>obj</code>.
    */
   public static native boolean isInterfaceAssignableFrom(int classnum, int classnum2);
   
   public static native Class createClassClass(int classnum, int supernum, int intnums);
}
