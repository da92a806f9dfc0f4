/*
 * Encodes characters as bytes at one byte per character with no state kept between calls, so the
 * byte count always equals the character count and flush has nothing to write.
 */
package com.dallelor.io;

import com.dallelor.system.ArrayUtils;

/** 
 * Implementation of CharToByte - straight ISO using 8859.1.
 */
public class CharToByteISO8859_1 extends CharToByteConverter
{
   public int getMaxByteCount( char[] input, int pos, int len )
   {
      // len is taken as an end index, so pos 2 and len 5 give 3.
      return len - pos;
   }

   public int convert( 
      char[] input, int ipos, int ileng, byte[] output, int opos, int oleng )
   {
      // Easy copy - one byte per char.

      int retValue = ileng - ipos;

      try
      {
         ArrayUtils.arrayCopyUnequal(input, ipos, output, opos, retValue);
      }
      catch ( ArrayIndexOutOfBoundsException e )
      {
         // A copy that runs past either array is reported as StringIndexOutOfBoundsException
         // rather than CharConversionException.
         throw new StringIndexOutOfBoundsException();
      }

      return retValue;
   }

   public int flush( byte[] output, int opos, int oleng )
   { 
      return 0;
   }

   public String getName()
   {
      return "ISO8859_1";
   }
}
