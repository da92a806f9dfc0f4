/*
 * Writes bytes straight to a native output handle with no buffering, so open, close and flush do
 * nothing.
 */
package com.dallelor.comm;

import java.io.OutputStream;

public class SerialOutputStream extends OutputStream
{
	public static final int NULL = 0;
	public static final int STDOUT = 2;
	public static final int STDERR = 3;
	public static final int COMOUT = 5;
	public static final int AUXOUT = 7;

	public int outputHandle = STDOUT;

	// an output handle must always be given
	private SerialOutputStream()
	{
	}

	/**
	 * SerialPort passes portNum+1, giving 5 (COMOUT) for port 4 and 7 (AUXOUT) for port 6.
	 */
	public SerialOutputStream(int outputHandle)
	{
		this.outputHandle = outputHandle;
	}

	public void open()
	{
	}

	public void close()
	{
	}

	static native void putchar(int ch, int handle);
	static native void putstr(byte[] ch, int start, int cnt, int handle);

	public synchronized void write(int ch)
	{
		putchar(ch, outputHandle);
	}

	public synchronized void write(byte ch[], int start, int cnt)
	{
		// A zero count returns before the bounds check, so even a null array is accepted.
		if (cnt == 0) {
			return;
		}
		if ((cnt < 0) || (start < 0) || (start + cnt > ch.length)) {
			throw new ArrayIndexOutOfBoundsException();
		}
		putstr(ch, start, cnt, outputHandle);
	}

	public void flush()
	{
	}
}
