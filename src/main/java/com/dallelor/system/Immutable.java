package com.dallelor.system;

import java.io.IOException;

/**
 * Immutable provides access to the Immutable resource
 */
public class Immutable {

   /**
    * Zero means not open; every instance method passes this to the native layer unchecked.
    */
   private int    m_handle;
   private String m_ident;

   /**
    * Message for a state that no method shown here raises.
    */
   private static final String NOT_OPEN        = "not open";
   private static final String ALREADY_OPEN    = "already open";
   /**
    * Message for a condition that no method shown here raises.
    */
   private static final String OUT_OF_BOUNDS   = "out of bounds";


   /**
    * Static calls work by identifier alone and need no open instance or handle.
    */
   private static native Object immGetArray (byte[] ident);

   /**
    * typeId picks the element type of the new array; the create methods below fix the mapping used
    * here.
    */
   private static native Object immNewArray (byte[] ident, int typeId, int length);


   /**
    * Returns zero when no Immutable has this identifier, as exists relies on.
    */
   private static native int    immGetHandle (byte[] ident);

   private static native int    immCreate (byte[] ident, int epromSize);

   private static native void   immRemove (byte[] ident);

   private static native byte   immGetByte (int handle, int offset);

   private static native short  immGetShort (int handle, int offset);

   private static native int    immGetInt (int handle, int offset);

   private static native long   immGetLong (int handle, int offset);

   private static native void   immGetBytes (int handle, int offset, byte[] buffer, int boffset, int length);

   private static native void   immPutByte (int handle, int offset, int data);

   private static native void   immPutShort (int handle, int offset, int data);

   private static native void   immPutInt (int handle, int offset, int data);

   private static native void   immPutLong (int handle, int offset, long data);

   private static native void   immPutBytes (int handle, int offset, byte[] buffer, int boffset, int length);

   private static native int    immGetSize (int handle);

   /**
    * Constructs an Immutable with no identifier
    */
   public Immutable() {
      m_handle = 0;
      m_ident = null;
   }

   /**
    * Constructs an Immutable and opens with the specified identifier
    *
    * @param ident         the Immutable identifier
    *
    */
   public Immutable (String ident) {
      // The handle may come back zero for an unknown identifier; the object then reports not open
      // rather than throwing.
      m_handle = immGetHandle (ident.getBytes());
      m_ident = ident;
   }

   /**
    * Loads an Immutable Array Object
    *
    * @param ident
    *            Immutable Identifier of the Array Object
    *
    * @return the Array
    */
   public static Object getArray (String ident) {
      // The caller casts the result, so asking for a type other than the stored one fails with
      // ClassCastException.
      return (immGetArray (ident.getBytes()));
   }

   /**
    * Allocates an Immutable Array Object (boolean type)
    *
    * @param ident
    *            Immutable Identifer for the Array Object
    * @param length
    *            Amount of elements in the Array Object
    *
    * @return the Array
    */
   public static boolean[] createBooleanArray(String ident, int length)
   {
      // Type id 4 is boolean; each create method must keep its id matched to its cast or the cast
      // fails at run time.
      return ((boolean[]) immNewArray (ident.getBytes(), 4, length));
   }

   /**
    * Loads an Immutable Array Object (boolean type)
    *
    * @param ident
    *            Immutable Identifer of the Array Object
    *
    * @return the Array
    */
   public static boolean[] getBooleanArray(String ident)
   {
      return ((boolean[]) getArray (ident));
   }

   /**
    * Allocates an Immutable Array Object (char type)
    *
    * @param ident
    *            Immutable Identifer for the Array Object
    * @param length
    *            Amount of elements in the Array Object
    *
    * @return the Array
    */
   public static char[] createCharArray(String ident, int length)
   {
      // Type id 5 is char.
      return ((char[]) immNewArray (ident.getBytes(), 5, length));
   }

   /**
    * Loads an Immutable Array Object (char type)
    *
    * @param ident
    *            Immutable Identifer of the Array Object
    *
    * @return the Array
    */
   public static char[] getCharArray(String ident)
   {
      return ((char[]) getArray (ident));
   }

   /**
    * Allocates an Immutable Array Object (byte type)
    *
    * @param ident
    *            Immutable Identifer for the Array Object
    * @param length
    *            Amount of elements in the Array Object
    *
    * @return the Array
    */
   public static byte[] createByteArray(String ident, int length)
   {
      // Type id 8 is byte.
      return ((byte[]) immNewArray (ident.getBytes(), 8, length));
   }

   /**
    * Loads an Immutable Array Object (byte type)
    *
    * @param ident
    *            Immutable Identifer of the Array Object
    *
    * @return the Array
    */
   public static byte[] getByteArray(String ident)
   {
      return ((byte[]) getArray (ident));
   }

   /**
    * Allocates an Immutable Array Object (short type)
    *
    * @param ident
    *            Immutable Identifer for the Array Object
    * @param length
    *            Amount of elements in the Array Object
    *
    * @return the Array
    */
   public static short[] createShortArray(String ident, int length)
   {
      // Type id 9 is short.
      return ((short[]) immNewArray (ident.getBytes(), 9, length));
   }

   /**
    * Loads an Immutable Array Object (short type)
    *
    * @param ident
    *            Immutable Identifer of the Array Object
    *
    * @return the Array
    */
   public static short[] getShortArray(String ident)
   {
      return ((short[]) getArray (ident));
   }

   /**
    * Allocates an Immutable Array Object (int type)
    *
    * @param ident
    *            Immutable Identifer for the Array Object
    * @param length
    *            Amount of elements in the Array Object
    *
    * @return the Array
    */
   public static int[] createIntArray(String ident, int length)
   {
      // Type id 10 is int.
      return ((int[]) immNewArray (ident.getBytes(), 10, length));
   }

   /**
    * Loads an Immutable Array Object (int type)
    *
    * @param ident
    *            Immutable Identifer of the Array Object
    *
    * @return the Array
    */
   public static int[] getIntArray(String ident)
   {
      return ((int[]) getArray (ident));
   }

   /**
    * Allocates an Immutable Array Object (long type)
    *
    * @param ident
    *            Immutable Identifer for the Array Object
    * @param length
    *            Amount of elements in the Array Object
    *
    * @return the Array
    */
   public static long[] createLongArray(String ident, int length)
   {
      // Type id 11 is long.
      return ((long[]) immNewArray (ident.getBytes(), 11, length));
   }

   /**
    * Loads an Immutable Array Object (long type)
    *
    * @param ident
    *            Immutable Identifer of the Array Object
    *
    * @return the Array
    */
   public static long[] getLongArray(String ident)
   {
      return ((long[]) getArray (ident));
   }

   /**
    * Allocates an Immutable Array Object (float type)
    *
    * @param ident
    *            Immutable Identifer for the Array Object
    * @param length
    *            Amount of elements in the Array Object
    *
    * @return the Array
    */
   public static float[] createFloatArray(String ident, int length)
   {
      // Type id 6 is float.
      return ((float[]) immNewArray (ident.getBytes(), 6, length));
   }

   /**
    * Loads an Immutable Array Object (float type)
    *
    * @param ident
    *            Immutable Identifer of the Array Object
    *
    * @return the Array
    */
   public static float[] getFloatArray(String ident)
   {
      return ((float[]) getArray (ident));
   }

   /**
    * Allocates an Immutable Array Object (double type)
    *
    * @param ident
    *            Immutable Identifer for the Array Object
    * @param length
    *            Amount of elements in the Array Object
    *
    * @return the Array
    */
   public static double[] createDoubleArray(String ident, int length)
   {
      // Type id 7 is double.
      return ((double[]) immNewArray (ident.getBytes(), 7, length));
   }

   /**
    * Loads an Immutable Array Object (double type)
    *
    * @param ident
    *            Immutable Identifer of the Array Object
    *
    * @return the Array
    */
   public static double[] getDoubleArray(String ident)
   {
      return ((double[]) getArray (ident));
   }

   /**
    * Checks to see if the named Immutable file exists.
    *
    * @param ident         the Immutable identifier
    *
    * @return boolean true if the file exists, false otherwise
    *
    */
   public synchronized boolean exists (String ident) {
      // Looks up by identifier only and never touches this object's handle, so it works whether or
      // not this instance is open.
      if ((immGetHandle (ident.getBytes())) == 0) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Opens an Immutable with the specified identifier
    *
    * @param ident         the Immutable identifier
    *
    * @exception IOException
    *               if the Immutable is already open
    */
   public synchronized void open (String ident) throws IOException {
      // Guard against replacing an open handle; call close first to reopen under another
      // identifier.
      if (m_handle != 0) {
         throw new IOException (ALREADY_OPEN);
      }
      // A missing identifier yields a zero handle and no exception, so check isOpen afterwards.
      m_handle = immGetHandle (ident.getBytes());
      m_ident = ident;
   }

   /**
    * Closes the opened Immutable
    */
   public synchronized void close() {
      // Only forgets the handle; nothing is released in the native layer and the stored data
      // stays.
      m_handle = 0;
      m_ident = null;
   }

   /**
    * Determines if the immutable is open
    * @return true if the Immutable is open
    */
   public synchronized boolean isOpen()
   {
      return m_handle != 0;
   }

   /**
    * Creates an Immutable with the specified identifier
    *
    * @param ident         the Immutable identifier
    * @param eepromSize    the size to allocate in bytes
    *
    * @exception IOException
    *               if the Immutable is already open
    */
   public synchronized void create (String ident, int eepromSize) throws IOException {
      // Same guard as open, so an instance holds at most one Immutable at a time.
      if (m_handle != 0) {
         throw new IOException (ALREADY_OPEN);
      }
      // The handle may be zero if creation fails, with no exception here.
      m_handle = immCreate (ident.getBytes(), eepromSize);
      m_ident = ident;
   }

   /**
    * Removes an Immutable with the specified identifier
    *
    * @param ident         the Immutable identifier
    *
    */
   public static void remove(String ident) {
      // Static and independent of any open instance; an instance still holding a handle to it is
      // not reset.
      immRemove (ident.getBytes());
   }

   /**
    * Performs a write operation to the Immutable.
    *
    * @param offset
    *            the offset of the write operation
    * @param buf
    *            the buffer containing the data
    * @param bufferOffset
    *            the offset into the buffer containing the data
    * @param length
    *            the amount of data to write
    *
    * @exception IndexOutOfBoundsException
    *               if offset + length is larger than the Immutable data size
    */
   public synchronized void writeBytes(int offset, byte[] buf, int bufferOffset, int length) {
      // None of the read and write methods check for an open handle; bounds and a zero handle are
      // left to the native call.
      immPutBytes (m_handle, offset, buf, bufferOffset, length);
   }

   /**
    * Performs a read operation to the Immutable.
    *
    * @param offset
    *            the offset of the read operation
    *
    * @return the value of the byte at the specified offset
    *
    * @exception IndexOutOfBoundsException
    *               if offset is larger than the Immutable data size
    */
   public synchronized int read(int offset) {
      // The byte comes back widened to int, so values 0x80 and up read as negative.
      return (immGetByte (m_handle, offset));
   }

   /**
    * Same value as read, kept as a byte.
    */
   public synchronized byte readByte (int offset)
   {
      return(immGetByte (m_handle, offset));
   }

   public synchronized short readShort (int offset)
   {
      return(immGetShort (m_handle, offset));
   }

   public synchronized int readInt (int offset)
   {
      return(immGetInt (m_handle, offset));
   }

   public synchronized long readLong (int offset)
   {
      return(immGetLong (m_handle, offset));
   }

   /**
    * Performs a read operation to the Immutable.
    *
    * @param offset
    *            the offset of the read operation
    * @param buffer
    *            the buffer to store the result
    * @param bufferOffset
    *            the offset into the buffer for the result
    * @param length
    *            the amount of data to read
    *
    * @exception IndexOutOfBoundsException
    *               if offset + length is larger than the Immutable data size
    */
   public synchronized void  readBytes(int offset, byte[] buffer, int bufferOffset, int length)
   {
      immGetBytes (m_handle, offset, buffer, bufferOffset, length);
   }

   /**
    * Performs a write operation to the Immutable.
    *
    * @param offset
    *            the offset of the write operation
    * @param data
    *            the data to store at the specified offset
    *
    * @exception IndexOutOfBoundsException
    *               if offset is larger than the Immutable data size
    */
   public synchronized void write(int offset, int data) {
      immPutByte (m_handle, offset, data);
   }

   /**
    * The byte widens to int on the way to immPutByte, the same call write uses.
    */
   public synchronized void writeByte(int offset, byte data)
   {
      immPutByte (m_handle, offset, data);
   }

   public synchronized void writeShort(int offset, short data)
   {
      immPutShort (m_handle, offset, data);
   }

   public synchronized void writeInt(int offset, int data)
   {
      immPutInt (m_handle, offset, data);
   }

   public synchronized void writeLong(int offset, long data)
   {
      immPutLong (m_handle, offset, data);
   }

   /**
    * Return the length of the Immutable
    *
    * @return the size of the Immutable
    */
   public synchronized int size() {
      // Size in bytes as allocated by create.
      return(immGetSize(m_handle));
   }

}
