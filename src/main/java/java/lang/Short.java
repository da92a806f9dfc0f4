/*
 * Boxes a 16-bit value. Text is parsed or decoded through Integer, and any result outside -32768
 * to 32767 is rejected with NumberFormatException. Conversions widen or narrow the stored value,
 * and equality and hashing use it directly.
 */
package java.lang;

public final class Short
	extends Number
{
	private static final long serialVersionUID = 7515723908773894738L;

	public static final short MIN_VALUE = -32768;
	public static final short MAX_VALUE = 32767;
	public static final Class TYPE = Class.getPrimitiveClass("short");

	private short value;

	public Short(String s)
		throws NumberFormatException
	{
		value = parseShort(s);
	}

	public Short(short value) { this.value = value;}

	public byte byteValue() { return (byte)value;}

	public static Short decode(String nm)
		throws NumberFormatException
	{
		int i = Integer.decode(nm);
		// Integer.decode accepts values a short cannot hold, so 40000 parses there but is rejected
		// here.
		if (i < MIN_VALUE || i > MAX_VALUE) throw new NumberFormatException("Illegal short value:" + i);
		return new Short((short)i);
	}

	public double doubleValue() { return value;}
	public boolean equals(Object obj){return (obj instanceof Short) && ((Short)obj).value==value;}
	public float floatValue() { return value;}
	/**
	 * The hash is the value itself, so -1 hashes to -1.
	 */
	public int hashCode() { return value;}
	public int intValue() { return value;}
	public long longValue() { return value;}

	public static short parseShort(String s)
		throws NumberFormatException
	{
		// Parses as base ten and then range-checks, like the radix form below.
		int i = Integer.parseInt(s, 10);
		if (i < MIN_VALUE || i > MAX_VALUE) throw new NumberFormatException("Illegal short value:" + i);
		return (short)i;
	}

	public static short parseShort(String s, int radix)
		throws NumberFormatException
	{
		int i = Integer.parseInt(s, radix);
		if (i < MIN_VALUE || i > MAX_VALUE) throw new NumberFormatException("Illegal short value:" + i);
		return (short)i;
	}

	public short shortValue() { return value;}
	public String toString() { return Integer.toString(value);}
	public static String toString(short value) { return Integer.toString(value);}

	public static Short valueOf(String s)
		throws NumberFormatException
	{
		// Each call builds a new instance; nothing is cached.
		return new Short(parseShort(s, 10));
	}
	public static Short valueOf(String s, int radix)
		throws NumberFormatException
	{
		return new Short(parseShort(s, radix));
	}
}
