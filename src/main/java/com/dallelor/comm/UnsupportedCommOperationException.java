package com.dallelor.comm;

/**
 * Thrown when a serial port is asked for a setting it does not support.
 */
public class UnsupportedCommOperationException extends Exception
{
	/**
	 * A checked exception, so callers of a setting must catch or declare it.
	 */
	public UnsupportedCommOperationException()
	{
		super();
	}

	public UnsupportedCommOperationException(String message)
	{
		super(message);
	}
}
