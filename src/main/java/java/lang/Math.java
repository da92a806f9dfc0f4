/*
 * Supplies the static numeric routines. abs clears the sign bit for floating types, and ceil,
 * floor, rint and round are built in Java from long casts and range checks. The trigonometric,
 * exponential, logarithmic, power and root functions are native. rint reuses ceil and floor, round
 * reuses floor, and random lazily creates one shared Random under the class lock.
 */
package java.lang;

import java.util.Random;

public final class Math
{
	public static final double E = 2.71828182845904523536;
	public static final double PI = 3.14159265358979323846;

	private Math() {}		// There should be no instances!

	public static double abs(double a)
	{
		// Masking off bit 63 clears only the sign, so -0.0 becomes 0.0 and a NaN stays a NaN.
		return Double.longBitsToDouble( Double.doubleToLongBits(a) & 0x7fffffffffffffffL );
	}

	public static float abs(float a)
	{
		return Float.intBitsToFloat( Float.floatToIntBits(a) & 0x7fffffff );
	}

	public static int abs(int a)
	{
		// Negating Integer.MIN_VALUE overflows back to itself, so that input comes back unchanged
		// and still negative.
		if (a == Integer.MIN_VALUE) return a;
		return a >= 0 ? a : -a;
	}

	public static long abs(long a)
	{
		if (a == Long.MIN_VALUE) return a;
		return a >= 0 ? a : -a;
	}

	public static double ceil(double a)
	{
		// Whole values, including -0.0, come back as they are; the cast only round-trips for
		// magnitudes that fit in a long, and every magnitude from 2^54 up is whole.
		if (a >= two54 || a <= -two54) return a;
		if (a == (long)a) return a;
		if (Double.isNaN(a) || Double.isInfinite(a)) return a;
		// Truncation toward zero gives the floor of a positive fraction, so one is added and 2.3
		// becomes 3.0. For a negative fraction truncation already rounds up, so -2.3 gives -2.0.
		if (a > zero) return 1 + (long)a;
		return (long)a;
	}

	static final double zero = 0.0;
	/**
	 * From this bound up a double holds no fraction, so ceil and floor return such values before
	 * casting to long.
	 */
	static final double two54 = 1.8014398509481984E16;	// 2^54

	public native static double cos(double a);

	public static native double exp(double a);

	public static double floor(double a)
	{
		if (a >= two54 || a <= -two54) return a;
		if (a == (long)a) return a;
		if (Double.isNaN(a) || Double.isInfinite(a)) return a;
		if (a > zero) return (long)a;
		// For a negative non-whole value, subtracting one before truncating toward zero lands on
		// the next lower integer: -2.5 becomes -3.5, which truncates to -3.
		return (long)(a - 1);
	}

	public static native double log(double a);

	public static native double log10(double a);

	public static double max(double a, double b)
	{
		// Any NaN argument decides the result; the plain comparison below would otherwise return
		// one side or the other depending on argument order.
		if (Double.isNaN(a) || Double.isNaN(b)) return Double.NaN;
		return a < b ? b : a;
	}

	public static float max(float a, float b)
	{
		if (Float.isNaN(a) || Float.isNaN(b)) return Float.NaN;
		return a < b ? b : a;
	}

	public static int max(int a, int b)
	{
		return a < b ? b : a;
	}

	public static long max(long a, long b)
	{
		return a < b ? b : a;
	}

	public static double min(double a, double b)
	{
		if (Double.isNaN(a) || Double.isNaN(b)) return Double.NaN;
		return a > b ? b : a;
	}

	public static float min(float a, float b)
	{
		if (Float.isNaN(a) || Float.isNaN(b)) return Float.NaN;
		return a > b ? b : a;
	}

	public static int min(int a, int b)
	{
		return a > b ? b : a;
	}

	public static long min(long a, long b)
	{
		return a > b ? b : a;
	}

	public native static double pow(double a, double b);

	/**
	 * Created by the first call to random and reused afterwards; random being synchronized covers
	 * that first creation.
	 */
	private static Random rand;
	public static synchronized double random()
	{
		if (rand==null) rand = new Random();
		return rand.nextDouble();
	}

	public static double rint(double a)
	{
		if (a == (long)a) return a;
		if (Double.isNaN(a) || Double.isInfinite(a)) return a;
		double up = ceil(a);
		double upDiff = up - a;
		double down = floor(a);
		double downDiff = a - down;
		// Ties go to the even neighbour. For 2.5, ceil 3 and floor 2 are equally far away, and
		// because 3 is odd the result is 2.0.
		if (upDiff < downDiff) return up;
		if (upDiff > downDiff) return down;
		// exactly halfway: take the even neighbour
		if (((long)up & 1L) == 0) return up;
		return down;
	}

	public static long round(double a)
	{
		if (Double.isNaN(a)) return 0;
		// Inputs outside the long range saturate at its limits. Otherwise adding 0.5 and flooring
		// rounds halves upward, so -2.5 gives -2 and 2.5 gives 3.
		if (a<= (double)Long.MIN_VALUE) return Long.MIN_VALUE;
		if (a>= (double)Long.MAX_VALUE) return Long.MAX_VALUE;
		return (long)floor(a+0.5);
	}

	public static int round(float a)
	{
		if (Float.isNaN(a)) return 0;
		if (a <= (float)Integer.MIN_VALUE) return Integer.MIN_VALUE;
		if (a >= (float)Integer.MAX_VALUE) return Integer.MAX_VALUE;
		// The float is widened to double for floor and then cast to int; the checks above keep the
		// result within int range.
		return (int)floor(a+0.5f);
	}

	public static native double sin(double a);

	public native static double sqrt(double a);

	public native static double tan(double a);
}
