/*
 * Reads one byte at a time from a native input handle, optionally echoing each byte to a second
 * handle. Receive threshold and timeout are set per input handle through native calls, and a value
 * of zero counts as disabled.
 */
package com.dallelor.comm;

import java.io.InputStream;

public class SerialInputStream extends InputStream
{
	public static final int NULL = 0;
	public static final int STDIN = 1;
	public static final int STDOUT = 2;
	public static final int STDERR = 3;
	public static final int COMIN = 4;
	public static final int AUXIN = 6;

	private boolean inputEcho = true;
	/**
	 * The no-argument constructor keeps STDIN and STDOUT; SerialPort instead passes its own port
	 * number and that number plus one, with echo turned off.
	 */
	public int inputHandle = STDIN;
	public int echoHandle = STDOUT;

	public SerialInputStream()
	{
	}

	public SerialInputStream(int inputHandle, int echoHandle)
	{
		this.inputHandle = inputHandle;
		this.echoHandle = echoHandle;
	}

	protected void open()
	{
	}

	public void close()
	{
	}

	static native int getchar(int ch);

	static native int avail(int ch);

	static native void putchar(int ch, int handle);

	public synchronized int read()
	{
		int r = getchar(inputHandle);
		// A -1 result is never echoed, and an echoHandle of NULL (0) stops echoing even when
		// inputEcho is true.
		if (inputEcho && echoHandle != NULL && r != -1)
			putchar(r, echoHandle);
		return r;
	}

	public synchronized int available()
	{
		return avail(inputHandle);
	}

	public synchronized void setEcho(boolean state)
	{
		inputEcho = state;
	}

	void enableReceiveThreshold(int threshold)
	{
		commSetThreshEnable(inputHandle, threshold);
	}

	private static native void commSetThreshEnable(int portNum, int state);

	void disableReceiveThreshold()
	{
		// Zero is the disabled value, which is why isReceiveThresholdEnabled tests for non-zero.
		commSetThreshEnable(inputHandle, 0);
	}

	boolean isReceiveThresholdEnabled()
	{
		return (commGetThreshEnable(inputHandle) != 0);
	}

	private static native int commGetThreshEnable(int port);

	void enableReceiveTimeout(int timeout)
	{
		commSetTimeout(inputHandle, timeout);
	}

	private static native void commSetTimeout(int portNum, int timeout);

	void disableReceiveTimeout()
	{
		commSetTimeout(inputHandle, 0);
	}

	boolean isReceiveTimeoutEnabled()
	{
		return (commGetTimeout(inputHandle) != 0);
	}

	private static native int commGetTimeout(int port);

	int getHandle()
	{
		return inputHandle;
	}
}
