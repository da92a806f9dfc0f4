/*
 * Root class that gives every object identity equality, a string form made of class name and hash,
 * and monitor waits that come down to the native millisecond wait.
 */
package java.lang;

public class Object
{
	public Object() {}

	public final native Class getClass();

	public native int hashCode();

	public boolean equals(Object obj)
	{
		return (this == obj);
	}

	protected native Object clone()throws CloneNotSupportedException;

	public String toString()
	{
		// For example, an object of class A whose hash is 255 prints as A@ff.
		return getClass().getName() + '@' + Integer.toHexString(hashCode());
	}

	public final native void notify();
	public final native void notifyAll();
	public final native void wait(long timeout)throws InterruptedException;

	public final void wait(long timeout, int nanos)throws InterruptedException
	{
		if(timeout < 0) {
			throw new IllegalArgumentException("timeout value is negative");
		}

		if(nanos < 0 || nanos > 999999) {
			throw new IllegalArgumentException("nanosecond timeout value out of range");
		}

		// Nanoseconds only round to whole milliseconds. 500000 or more adds one, and any non-zero
		// nanos with a zero timeout become one millisecond, so wait(0, 1) does not turn into
		// wait(0), which waits without limit.
		if(nanos >= 500000 || (nanos != 0 && timeout == 0)) {
			timeout++;
		}

		wait(timeout);
	}

	public final void wait()throws InterruptedException
	{
		this.wait(0L);
	}


	protected void finalize() throws Throwable {}

}
