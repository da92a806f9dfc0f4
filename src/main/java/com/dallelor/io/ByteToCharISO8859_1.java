package com.dallelor.io;

import com.dallelor.system.ArrayUtils;

/** 
 * Implementation of ByteToChar - straight ISO using 8859.1
 *
 * Converts each byte directly to a char.
 */
public class ByteToCharISO8859_1 extends ByteToCharConverter
{
   /** 
    * This will always return the length
    * of what you would pass in (len-pos).
    */
   public int getMaxCharCount( byte[] input, int pos, int len )
   {
      // The third argument is used as an end offset, not a count: pos 2, len 10 gives 8.
      return len - pos;
   }

   /** 
    * Copies from input to output and returns the number of chars copied.
    */
   public int convert(
      byte[] input, int ipos, int ileng, char[] output, int opos, int oleng )
   {
      // Same end-offset reading as above. oleng is not checked, so output must have room for ileng
      // - ipos chars.
      int retValue = ileng - ipos;

      try
      {
         ArrayUtils.arrayCopyUnequal(input, ipos, output, opos, retValue);
      }
      catch ( ArrayIndexOutOfBoundsException e )
      {
         // An out-of-range copy is reported as StringIndexOutOfBoundsException.
         throw new StringIndexOutOfBoundsException();
      }

      return retValue;
   }

   /** 
    * Returns 0 always, there are no partial bytes.
    */
   public int flush( char[] output, int opos, int oleng )
   {
      return 0;
   }

   public String getName()
   {
      return "ISO8859_1";
   }
}
