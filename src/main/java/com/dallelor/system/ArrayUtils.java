/*
 * Static native helpers copy, compare and fill arrays, and write or read short, int and long
 * values at a byte offset in a byte array. MessagePump uses them to pack and unpack its 24-byte
 * message header and to copy the message body that follows it.
 */
package com.dallelor.system;

/**
 * ArrayUtils is an internal utility class for copying, comparing and filling arrays and for
 * reading and writing primitive values in byte arrays.
 *
 */
public class ArrayUtils
{
   /**
    * Unlike System.arraycopy, this returns an int; MessagePump ignores that result.
    */
   public static native int arraycopy (Object src, int src_position,
                                       Object dst, int dst_position,
                                       int length);

   public static native void arrayCopyUnequal (Object src, int src_position,
                                               Object dst, int dst_position,
                                               int length);

   public static native boolean arrayComp (Object src, int src_position,
                                           Object dst, int dst_position,
                                           int length);

   public static native void arrayFill(byte[] array, int off, int len, byte val);

   public static native byte[] setShort(byte buffer[], int position, short value);

   public static native byte[] setInt(byte buffer[], int position, int value);

   public static native byte[] setLong(byte buffer[], int position, long value);

   public static native short getShort(byte buffer[], int position);

   /**
    * MessagePump reads the body length at offset 20 with this, the same offset where postMessage
    * writes it with setInt.
    */
   public static native int getInt(byte buffer[], int position);

   public static native long getLong(byte buffer[], int position);

   /**
    * The private constructor blocks instances, since every member is static.
    */
   private ArrayUtils() { }
}
