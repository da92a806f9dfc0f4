package com.dallelor.io;

import com.dallelor.system.JANOS;

import java.io.CharConversionException;
import java.util.Hashtable;

/**
 * Convert bytes to string, an abstract class to fill in.
 *   Subclass this to add new encodings.
 */

public abstract class ByteToCharConverter
{
   /**
    * Cache of converter instances keyed by encoding name, created on the first getConverter call.
    * Every caller asking for the same name gets the same instance, so a converter that keeps
    * decoder state shares it across those callers.
    */
   static private Hashtable converters = null;
   static private String prepend = null;
   static private String defaultName = null;

   /** 
    * Returns a <code>ByteToCharConverter</code> object for the character charset the caller
    * requests.  This will return null if the specified encoder
    * cannot be created.
    * @param name The character set to get a <code>ByteToCharConverter</code> from.
    */
   static public ByteToCharConverter getConverter( String name ) 
   {
      if ( converters == null ) {
         converters = new Hashtable(2, 1.0f);
         prepend = "com.dallelor.io.ByteToChar";
      }
   
      // An encoding name starting with a digit (e.g. "8859_1") is
      // taken as an ISO name.
      if ( Character.isDigit(name.charAt(0)) )
         name = "ISO" + name;
   
      // Lookup happens after the "ISO" prefix is added, so "8859_1" and "ISO8859_1" share one
      // cache entry. A null or empty name has already failed on charAt(0) with an exception rather
      // than a null result.
      ByteToCharConverter out = (ByteToCharConverter)
         (converters.get(name));
   
      if ( out == null ) {
         // Could not find converter, load class and add it to hashtable
         String classname = prepend + name;
         // Any failure here (class missing, not a ByteToCharConverter, no public no-arg
         // constructor) gives null. Nothing is cached, so a later call tries the load again.
         try {
            Class c = Class.forName(classname);
            out = (ByteToCharConverter) c.newInstance();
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
   static public ByteToCharConverter getDefaultConverter()
   {
      // The registry is read only once; later changes to the setting are not seen.
      if ( defaultName == null ) {
         // Load it from system registry.  Default to ISO8859_1
         defaultName = JANOS.getRegistryString("props/file.encoding", "ISO8859_1");
      }

      ByteToCharConverter out = getConverter( defaultName );

      // Falls back to a fresh ISO8859_1 converter, so this method never returns null.
      if ( out == null ) out = new ByteToCharISO8859_1();

      return out;
   }

   /** 
    * Returns the maximum number of characters the next call to convert()
    * will return when called with the given byte inputs.
    * @param input Input array of bytes.
    * @param pos   Starting offset location.
    * @param leng  Input length.
    */
   abstract public int getMaxCharCount( byte[] input, int pos, int leng );

   /** 
    * Converts bytes to characters.  Returns the number of characters
    * converted.
    * @param input   Input bytes.
    * @param ipos    Input offset.
    * @param ileng   Length of input.
    * @param output  Array of output characters.
    * @param opos    Output offset.
    * @param oleng   Length of output.
    */
   abstract public int convert( byte[] input, int ipos, int ileng, 
                                char[] output, int opos, int oleng )
      throws CharConversionException;

   /** 
    * Flushes any remaining bytes that have not been converted into chars
    * yet.  Some encodings require complete sets of bytes.  You must call
    * this when you know input is completely converted.  If any bytes
    * remain to be converted, an exception will be thrown.
    * @param output  Array of output characters.
    * @param opos    Output offset.
    * @param oleng   Length of output.
    */
   abstract public int flush( char[] output, int opos, int oleng )
      throws CharConversionException;

   /**
    * Returns the name of this converter
    */
   abstract public String getName();
}
