package com.dallelor.io;

import com.dallelor.system.JANOS;

import java.io.CharConversionException;
import java.util.Hashtable;

/**
 * Convert char to bytes.  Abstract class.
 */
public abstract class CharToByteConverter
{
   /**
    * Cache of converter instances keyed by encoding name, created on the first getConverter call.
    * The same instance is handed to every caller of that name.
    */
   static private Hashtable converters = null;
   static private String prepend = null;
   static private String defaultName = null;

   /** 
    * Returns a <code>CharToByteConverter</code> object for the character charset the caller
    * requests.  This will return null if the specified encoder
    * cannot be created.
    * @param name The character set to get a <code>CharToByteConverter</code> from.
    */
   static public CharToByteConverter getConverter( String name ) 
   {
      if ( converters == null ) {
         converters = new Hashtable(2, 1.0f);
         prepend = "com.dallelor.io.CharToByte";
      }
   
      // An encoding name starting with a digit (e.g. "8859_1") is
      // taken as an ISO name.
      if ( Character.isDigit(name.charAt(0)) )
         name = "ISO" + name;
   
      // Lookup uses the name after the "ISO" prefix is added, so "8859_1" and "ISO8859_1" share
      // one entry. A null or empty name throws on charAt(0) instead of returning null.
      CharToByteConverter out = (CharToByteConverter)
         (converters.get(name));
   
      if ( out == null ) {
         // Could not find converter, load class and add it to hashtable
         String classname = prepend + name;
         // Any load or instantiation failure gives null and is not cached, so the next call for
         // that name tries again.
         try {
            Class c = Class.forName(classname);
            out = (CharToByteConverter) c.newInstance();
            converters.put( name, out );
         } catch ( Exception e ) {
            out = null;
         }
      }
   
      return out;   
   }   

   /**
    * Get the default converter
    */
   static public CharToByteConverter getDefaultConverter()
   {

      // Read once from the registry key "props/file.encoding" and kept from then on.
      if ( defaultName == null )
      {
         // Load it from system registry.  Default to ISO8859_1
         defaultName = JANOS.getRegistryString("props/file.encoding", "ISO8859_1");
      }


      CharToByteConverter out = getConverter( defaultName );

      // Falls back to a fresh ISO8859_1 converter, so the result is never null.
      if ( out == null ) out = new CharToByteISO8859_1();

      return out;
   }

   /** 
    * Called to determine how many bytes would possibly be
    * output.
    * @param input The characters to convert.
    * @param pos The starting offset position to get chars from.
    * @param len The number of characters to get.
    */
   abstract public int getMaxByteCount( char input[], int pos, int len );

   /** 
    * Does the work of converting the input string to output bytes.
    * Returns the number of bytes stored in output.
    * @param input Input array of characters.
    * @param ipos  Input offset.
    * @param ileng Input length.
    * @param output Output array.
    * @param opos  Output offset.
    * @param oleng Output length.
    */
   abstract public int convert(
      char[] input, int ipos, int ileng, byte[] output, int opos, int oleng )
      throws CharConversionException;

   /** 
    * Writes any remaining bytes - an exception is thrown if some chars are
    * not yet converted.  You must call this if you want to know when all
    * characters are completely converted.
    * @param output Output array.
    * @param opos  Output offset.
    * @param oleng Output length.
    */
   abstract public int flush( byte[] output, int opos, int oleng )
      throws CharConversionException;

   /**
    * Returns the name of this converter
    */
   abstract public String getName();
}
