package com.dallelor.io;

import java.io.CharConversionException;

/** 
 * An implementation of ByteToChar for the UTF8 encoding.
 */

public class ByteToCharUTF8 extends ByteToCharConverter
{
   // Decoder state: number of pending bytes and the lead bytes seen so far
   private byte buffer[] = new byte[2];
   /**
    * 0 between characters, 1 or 2 while a multi-byte sequence is pending. It persists across
    * convert calls, so a sequence may be split between input buffers.
    */
   private int  count = 0;
   /**
    * b1 is the lead byte; b2 is the second byte of a three-byte sequence.
    */
   int b1, b2;

   public int getMaxCharCount( byte[] input, int pos, int len )
   {
      int num = 0;
      // A sequence is counted only if its last byte lies before len, so a truncated tail adds
      // nothing. Bytes 0x41 0xC3 0xA9 count as 2.
      for ( int ipos = pos; ipos < len; ipos++ ) {
         if ( (input[ipos] & 0x80) == 0 )      // 1 byte
            ++num;
         else if ( (input[ipos] & 0xF0) != 0xE0 ) {  // 2 byte, or another lead: '?' with the next byte
            if ( ++ipos < len ) ++num;
         }
         else if ( (input[ipos] & 0xF0) == 0xE0 ) {  // 3 byte
            ipos++;
            if ( ++ipos < len ) ++num;
         }
      }

      return num;
   }

   /** 
    * Returns the number of characters converted from input to output.
    * This is different from what some other converters return.
    */
   public int convert(
      byte[] input, int ipos, int ileng, char[] output, int opos, int oleng )
   {
      // for each byte...
      int chars = 0;
      char c = 0;
      int i;
      // Stops when input or output runs out; a partly read sequence stays in count, b1 and b2 for
      // the next call.
      while ( ipos < ileng && opos < oleng )
      {
         i = input[ipos++] & 0xFF;

         switch ( count )
         {
         case 0:

            if ( i < 0x80 )
               c = (char)i;
            else {
               // Every byte from 0x80 up starts a sequence, including stray continuation bytes.
               // Leads other than 110xxxxx and 1110xxxx end as '?' when the next byte arrives.
               b1 = i;
               ++count;
            }

            break;

         case 1:

            if ( (b1 & 0xf0) == 0xe0 )
            {
               b2 = i;
               ++count;
               break;
            }

            if ( (b1 & 0xe0) == 0xc0 &&
               (i & 0xc0) == 0x80 )
            {
               count = 0;
               // Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
               c = (char) (((b1 & 0x1F) << 6) | (i & 0x3F));
               break;
            }

            // invalid double byte value
            c = '?';
            // The bad second byte is consumed with the lead and is not reread as a new lead byte.
            count = 0;
            break;

         case 2:

            if ( (b1 & 0xf0) == 0xe0 &&
               (b2 & 0xC0) == 0x80 &&
               (i & 0xC0) == 0x80 )
            {
               // Example: 0xE2 0x82 0xAC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
               c = (char) (((b1 & 0xf) << 12) |
                  ((b2 & 0x3F) << 6) | (i & 0x3F));
               count = 0;
               break;
            }

            c = '?';
            count = 0;
            break;
         }

         // A character is written only when a sequence completes or is replaced by '?'. A lead
         // byte alone writes nothing.
         if (count == 0)
         {
            // got a full char, output it.
            output[opos++] = c;
            ++chars;
         }
      }

      // return number of chars
      return chars;
   }

   public int flush( char[] output, int opos, int oleng )
      throws CharConversionException
   {
      // A pending sequence is dropped, so the next convert starts between characters; with room
      // for output it is refused.
      int pending = count;
      count = 0;
      if ( oleng == 0 || pending == 0 ) return 0;

      throw new CharConversionException("UTF8 Cannot convert more data");
   }

   public String getName()
   {
      return "UTF8";
   }
}
