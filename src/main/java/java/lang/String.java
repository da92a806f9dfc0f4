/*
 * Immutable text held as a slice of a char array: value holds the characters, offset marks where
 * the string starts and count how many belong to it. Substrings, the package constructor and
 * copies of another String share the same array rather than copying it, so methods index from
 * offset and bound their work by count. Methods that produce new text copy into a fresh array and
 * wrap it with the sharing constructor. Byte constructors and getBytes either widen each byte to a
 * char directly or go through an encoding converter looked up by name, cutting the converter's
 * size estimate down to what was produced. Searching, equality, interning and in-place case or
 * character replacement are native.
 */
package java.lang;

import com.dallelor.io.ByteToCharConverter;
import com.dallelor.io.CharToByteConverter;
import com.dallelor.system.ArrayUtils;

import java.io.CharConversionException;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public final class String implements Serializable
{
	private static final long serialVersionUID = -6849794470754667710L;
	
	/** The character array where the characters are stored. */
	char value[];
	/**
	 * Index in value of this string's first character; zero unless the array is shared with a
	 * longer string.
	 */
	int offset;
	/**
	 * Number of characters in this string, which may be fewer than value.length.
	 */
	int count;
	/**
	 * Zero until hashCode computes it; transient, so it is not serialized.
	 */
	private transient int hash;
	/**
	 * An empty field list, so default serialization writes no fields.
	 */
	private static final ObjectStreamField[] serialPersistentFields = ObjectStreamClass.NO_FIELDS;
		
	public String()
	{
		this.value = new char[0];
	}
	
	String(int offset, int count, char value[])
	{
		// shares the given array without copying it
		this.value = value;
		this.offset = offset;
		this.count = count;
	}
	
	public String(String original)
	{
		// share value array with original
		this.value = original.value;
		this.offset= original.offset;
		this.count = original.count;
		this.hash  = original.hash;
	}
	
	public String(StringBuffer buffer)
	{
		// lock so the buffer cannot change while its array becomes shared
		synchronized(buffer)
		{
			// Sets the buffer's shared flag as its array is taken over. offset keeps its default
			// of zero, so the string starts at the array's first element.
			buffer.shared = true;
			this.value = buffer.value;
			this.count = buffer.count;
		}
	}

	public String(byte[] bytes)
	{
		this(bytes, 0x0, 0, bytes.length);
	}

	public String(byte[] bytes, int hibyte)
	{
		this(bytes, hibyte, 0, bytes.length);
	}

	public String(byte[] bytes, int offset, int count)
	{
		this(bytes, 0x0, offset, count);
	}

	public String(byte[] bytes, int hibyte, int offset, int count)
	{
		// Each byte becomes one char, and an index past either array is reported as
		// StringIndexOutOfBoundsException.
		value = new char[count];
		this.count = count;
		
		try
		{
			ArrayUtils.arrayCopyUnequal(bytes, offset, value, 0, count);
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			throw new StringIndexOutOfBoundsException();
		}
			
		if (hibyte != 0)
		{
			// A non-zero hibyte fills the upper eight bits of every char: hibyte 1 gives 0x100, so
			// byte 0x41 becomes char 0x141.
			int hi8 = (hibyte << 8);
			
			// count is reused as a countdown here, which works because the field has already been
			// set.
			while (--count >= 0)
				value[count] |= hi8;
		}
	}

	public String(byte[] bytes, int offset, int length, String enc)
				throws UnsupportedEncodingException
	{
		char cArray[] = null;
		int iCharCount = 0;
		ByteToCharConverter conv = ByteToCharConverter.getConverter(enc);

		if (conv == null)
		{
			throw new UnsupportedEncodingException();
		}
		else
		{
			// The converter's upper bound sizes the buffer; the number of chars actually produced,
			// including any flushed tail, replaces it afterwards.
			iCharCount = conv.getMaxCharCount(bytes, offset, offset + length);
			cArray = new char[iCharCount];
			int iCharCountPos = 0;

			try
			{
				conv.flush(cArray, 0, 0);
				iCharCountPos = conv.convert(bytes, offset, offset + length,
															cArray, 0, iCharCount);

				if (iCharCountPos < iCharCount)
				{
					iCharCountPos +=
						conv.flush(cArray, iCharCountPos, iCharCount - iCharCountPos);
				}
			}
			catch (CharConversionException ex) {}

			iCharCount = iCharCountPos;
		}

		// Shrinks the array to the chars produced so that value.length matches count.
		if (iCharCount < cArray.length)
		{
			char compressedArray[] = new char[iCharCount];

			System.arraycopy(cArray, 0, compressedArray, 0, iCharCount);
			cArray = compressedArray;
		}

		this.offset = 0;
		this.count = iCharCount;
		this.value = cArray;
	}

	public String(byte[] bytes, String enc)
				throws UnsupportedEncodingException
	{
		this(bytes, 0, bytes.length, enc);
	}

	public String(char value[])
	{
		// Copies the argument, so later changes to the caller's array do not reach this string.
		this.count = value.length;
		this.value = new char[this.count];
		System.arraycopy(value, 0, this.value, 0, this.count);
	}

	public String(char value[], int offset, int count)
	{
		// A negative count is rejected before allocation, where it would otherwise raise
		// NegativeArraySizeException.
		if(count < 0)
			throw new StringIndexOutOfBoundsException();

		this.value = new char[count];
		this.count = count;

		try
		{
			System.arraycopy(value, offset, this.value, 0, count);
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			throw new StringIndexOutOfBoundsException();
		}
	}

	private String changeCase(boolean up)
	{
		// The case change runs on a copy because value may be shared with other strings.
		char conv_chars[] = new char[count];

		System.arraycopy(value, offset, conv_chars, 0, count);
		changeCase(conv_chars, up);

		return new String(0, conv_chars.length, conv_chars);
	}

	private static native void changeCase(char[] ch, boolean up);

	public char charAt(int index)
	{
		// The index is shifted by offset because value may begin before this string.
		return (value[index + offset]);
	}

	// I'm comparing unicode values, not collation values!
	public int compareTo(String anotherString)
	{
		if (equals(anotherString))
			return 0;

		char v1[] = value;
		char v2[] = anotherString.value;
		int i = offset;
		int j = anotherString.offset;
		// Compares up to the shorter length and returns the first char difference, or else the
		// length difference: "b" against "a" gives 1, and "ab" against "abc" gives -1.
		int len = Math.min(count, anotherString.count);

		while (len-- != 0)
		{
			char c1 = v1[i++];
			char c2 = v2[j++];

			if (c1 != c2)
				return (c1 - c2);
		}

		return count - anotherString.count;
	}

	public String concat(String str)
	{
		int otherLen = str.count;
		int thisLen = count;

		// Appending an empty string returns this with no copy.
		if (otherLen == 0)
			return this;

		int len = thisLen + otherLen;
		char buf[] = new char[len];

		System.arraycopy(this.value, this.offset, buf, 0, thisLen);
		System.arraycopy(str.value, str.offset, buf, thisLen, otherLen);

		return new String(0, len, buf);
	}

	public static String copyValueOf(char data[])
	{
		return new String(data);
	}

	public static String copyValueOf(char data[], int offset, int count)
	{
		return new String(data, offset, count);
	}

	public boolean endsWith(String suffix)
	{
		// A substring shares its parent's array, so a suffix longer than this string would not
		// make the compare throw.
		if (suffix.count > count)
			return false;

		try
		{
			return ArrayUtils.arrayComp(value,
											   offset + count - suffix.count,
											   suffix.value,
											   suffix.offset,
											   suffix.count);
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			return false;
		}
	}

	public native boolean equals(Object anObject);
	public native boolean equalsIgnoreCase(String anotherString);

	public byte[] getBytes()
	{
		byte[] temp = new byte[count];

		// Converts one byte per char through the array utility, with no encoding converter
		// involved.
		ArrayUtils.arrayCopyUnequal(value, offset, temp, 0, count);
		return temp;
	}

	public void getBytes(int srcBegin, int srcEnd, byte dst[], int dstBegin)
	{
		try
		{
			// srcBegin and srcEnd are relative to this string; out-of-range copies are reported as
			// StringIndexOutOfBoundsException.
			ArrayUtils.arrayCopyUnequal(value, offset + srcBegin, dst, dstBegin, srcEnd - srcBegin);
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			throw new StringIndexOutOfBoundsException();
		}
	}

	public byte[] getBytes(String enc) throws UnsupportedEncodingException
	{
		byte[] bytes = null;
		int iByteCount = 0;
		CharToByteConverter conv = CharToByteConverter.getConverter(enc);

		if (conv == null)
			throw new UnsupportedEncodingException();
		else
		{
			iByteCount = conv.getMaxByteCount(value, offset, count + offset);
			bytes = new byte[iByteCount];
			int iByteCountPos = 0;

			try
			{
				iByteCountPos = conv.convert(value, offset, count + offset,
																bytes, 0, iByteCount);

				if (iByteCountPos < iByteCount)
				{
					iByteCountPos += conv.flush(bytes, iByteCountPos, iByteCount -
															iByteCountPos);
				}
			}
			catch (CharConversionException ex)
			{
				// Any conversion failure is reported as an unsupported encoding.
				throw new UnsupportedEncodingException("Encoding error!");
			}

			// The estimate is trimmed to the bytes really written.
			if (iByteCountPos < iByteCount)
			{
				byte trimmed[] = new byte[iByteCountPos];

				System.arraycopy(bytes, 0, trimmed, 0, iByteCountPos);
				bytes = trimmed;
			}
		}

		return bytes;
	}

	public void getChars(int srcBegin, int srcEnd, char dst[], int dstBegin)
	{
		try
		{
			System.arraycopy(value, offset + srcBegin, dst, dstBegin, srcEnd - srcBegin);
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			throw new StringIndexOutOfBoundsException();
		}
	}

	public synchronized int hashCode()
	{
		// computed once and cached; (h << 5) - h is h * 31
		if (hash == 0 && count != 0)
		{
			// For "ab" the hash is 97, then 97 * 31 + 98 = 3105. A string whose hash works out to
			// zero is recomputed on every call.
			for (int i = 0; i < count; i++)
				hash = (hash << 5) - hash + charAt(i);
		}

		return hash;
	}

	public int indexOf(int ch)
	{
		return indexOfChar(ch, 0);
	}

	public native int indexOfChar(int ch, int fromIndex);

	public int indexOf(String str)
	{
		return indexOf(str, 0);
	}

	public int indexOf(String str, int fromIndex)
	{
		return indexOfStr(str, fromIndex);
	}

	private native int indexOfStr(String str, int fromIndex);

	public native String intern();

	public int lastIndexOf(int ch)
	{
		// Searches backwards starting from the last character.
		return lastIndexOfChar(ch, count - 1);
	}

	public int lastIndexOf(int ch, int fromIndex)
	{
		return lastIndexOfChar(ch, fromIndex);
	}

	private native int lastIndexOfChar(int ch, int fromIndex);
	
	public int lastIndexOf(String str)
	{
		// An empty pattern matches at the end, so its last index is count.
		if (str.length() == 0)
			return count;

		return lastIndexOf(str, count - 1);
	}

	public int lastIndexOf(String str, int fromIndex)
	{
		return lastIndexOfStr(str, fromIndex);
	}

	private native int lastIndexOfStr(String str, int fromIndex);

	public int length()
	{
		return count;
	}

	public boolean regionMatches(int toffset, String other, int ooffset, int len)
	{
		// Both regions must start at zero or more and end within their string's count. This is
		// checked before comparing because a shared array can hold chars beyond count.
		if (toffset < 0 || ooffset < 0 || toffset > count - len || ooffset > other.count - len)
			return false;

		try
		{
			return ArrayUtils.arrayComp(value, offset + toffset,
														 other.value, other.offset + ooffset,
														 len);
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			return false;
		}
	}

	public boolean regionMatches(boolean ignoreCase, int toffset,
										 String other, int ooffset, int len)
	{
		if (toffset < 0 || ooffset < 0 || toffset > count - len || ooffset > other.count - len)
			return false;

		try
		{
			// An exact match is tried first; only when it fails and ignoreCase is set does the
			// loop compare each pair of chars after uppercasing them.
			if (ArrayUtils.arrayComp(value, offset + toffset, other.value,
											 other.offset + ooffset, len))
			{
				return true;
			}
			else if (!ignoreCase)
			{
				return false;
			}
			else
			{
				char v1[] = value;
				char v2[] = other.value;
				int i = offset + toffset;
				int j = other.offset + ooffset;

				while (len-- > 0)
				{
					if (Character.toUpperCase(v1[i++]) != Character.toUpperCase(v2[j++]))
						return false;
				}

				return true;
			}
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			return false;
		}
	}

	public String replace(char oldChar, char newChar)
	{
		// Returns this when no char would change, avoiding a copy.
		if (oldChar == newChar || indexOfChar(oldChar, 0) == -1)
			return this;

		// Replacement runs on a copy since value may be shared.
		char repl_chars[] = new char[count];

		System.arraycopy(value, offset, repl_chars, 0, count);
		replaceChar(repl_chars, oldChar, newChar);

		return new String(0, repl_chars.length, repl_chars);
	}

	private static native void replaceChar(char[] ch, char oldCh, char newCh);

	public boolean startsWith(String prefix)
	{
		if (prefix.count > count)
			return false;

		try
		{
			return ArrayUtils.arrayComp(value, offset, prefix.value,
											   prefix.offset, prefix.count);
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			return false;
		}
	}

	public boolean startsWith(String prefix, int toffset)
	{
		// toffset must leave room for the whole prefix inside this string, and a negative toffset
		// fails.
		if (toffset < 0 || toffset > count - prefix.count)
			return false;

		try
		{
			return ArrayUtils.arrayComp(value, offset + toffset, prefix.value,
											   prefix.offset, prefix.count);
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			return false;
		}
	}

	public String substring(int beginIndex)
	{
		if (beginIndex < 0 || beginIndex > count)
			throw
				new StringIndexOutOfBoundsException();
		
		if (beginIndex == 0)
			return this;
		
		// The result shares this array and only moves offset and count: "hello" with beginIndex 2
		// gives offset + 2 and count 3.
		return new String(offset + beginIndex, count - beginIndex, value);
	}

	public String substring(int beginIndex, int endIndex)
	{
		if (beginIndex < 0
			|| endIndex > count
			|| beginIndex > endIndex)
			throw new StringIndexOutOfBoundsException();

		// The full range returns this; any other range, including an empty one, makes a new view
		// on the same array.
		if (beginIndex == 0 && endIndex == count)
			return this;
		
		return new String(offset + beginIndex, endIndex - beginIndex, value);
	}

	public char[] toCharArray()
	{
		char result[] = new char[count];

		System.arraycopy(value, offset, result, 0, count);
		return result;
	}

	// locale agnostic
	public String toLowerCase()
	{
		return changeCase(false);
	}

	public String toLowerCase(Locale locale)
	{
		return toLowerCase();
	}

	public String toString()
	{
		return this;
	}

	public String toUpperCase()
	{
		return changeCase(true);
	}

	public String toUpperCase(Locale locale)
	{
		return toUpperCase();
	}

	public String trim()
	{
		// Non-zero length strings MUST have a non-zero value array. We
		// dont check to see if value is not null.
		
		int len = this.count;
		int st = 0;
		int off;
		char val[];    /* avoid getfield opcode */

		if (len == 0)
			return this;

		off = this.offset;
		val = this.value;

		// st counts leading chars at or below a space. The loop stops at the first char above a
		// space, or when st reaches len.
		while ((val[off++] <= ' ') && (++st < len))
			;

		off = this.offset + len;

		// len walks back over trailing chars at or below a space but never below st. For "  ab "
		// st ends at 2 and len at 4, giving substring(2, 4).
		while ((val[--off] <= ' ') && (--len > st))
			;

		if ((st == 0) && (len == count))
			return this;

		// An all-blank string leaves st above len (three spaces give st 3 and len 2), so an empty
		// substring is returned.
		if (st > len)
			return substring(0, 0);

		return substring(st, len);
	}

	public static String valueOf(char c[])
	{
		return new String(c);
	}

	public static String valueOf(char c[], int offset, int count)
	{
		return new String(c, offset, count);
	}

	public static String valueOf(char c)
	{
		char data[] = new char[1];

		data[0] = c;
		// A fresh one-element array is handed over without a second copy.
		return new String(0, 1, data);
	}

	public static String valueOf(double d)
	{
		return Double.toString(d);
	}

	public static String valueOf(float f)
	{
		return Float.toString(f);
	}

	public static String valueOf(int i)
	{
		return Integer.toString(i);
	}

	public static String valueOf(long l)
	{
		return Long.toString (l);
	}

	public static String valueOf(Object obj)
	{
		// A null reference becomes the text "null" rather than throwing.
		return ((obj != null) ? obj.toString() : "null");
	}

	public static String valueOf(boolean b)
	{
		return b ? "true" : "false";
	}
}
