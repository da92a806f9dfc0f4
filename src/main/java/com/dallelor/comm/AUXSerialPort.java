/*
 * Gives the AUX serial port (port number 6) control of its RTS and CTS lines, RS-485 mode, line
 * drivers and receivers through native calls keyed by that port number. Every accessor except the
 * fast-slew pair checks portState, which SerialPort sets on open() and clears on close(). The
 * fast-slew pair gets the same check by going through the RTS methods.
 */
package com.dallelor.comm;

public class AUXSerialPort extends SerialPort
{
	private static String name = "AUX";
	/**
	 * Six is one of the two port numbers the SerialPort constructor accepts; the other is STDCOM
	 * (4).
	 */
	private static int portNum = 6;
	
	public AUXSerialPort()
	{
		super(portNum);
	}
	
	public static String getName() 
	{
		return name;
	}
	
	public void setRTS(boolean state)
	{
		// portState starts at 0, which equals PORT_STATE_CLOSED, so every accessor here throws
		// until open() succeeds and again after close().
		if (portState == PORT_STATE_CLOSED)
			throw new IllegalStateException("serial port is closed");
		commSetRTS(portNum, state);
	}
	
	private static native void commSetRTS(int port, boolean state);
	
	public boolean getRTS()
	{
		if (portState == PORT_STATE_CLOSED)
			throw new IllegalStateException("serial port is closed");
		return commGetRTS(portNum);
	}

	private static native boolean commGetRTS(int port);
	
	public boolean getCTS()
	{
		if (portState == PORT_STATE_CLOSED)
			throw new IllegalStateException("serial port is closed");
		return commGetCTS(portNum);
	}
	
	private static native boolean commGetCTS(int port);
	
	public void setRS485(boolean wireMode)
	{
		if (portState == PORT_STATE_CLOSED)
			throw new IllegalStateException("serial port is closed");
		commSetRS485(portNum, wireMode);
	}

	private static native void commSetRS485(int port, boolean wireMode);
	
	public boolean getRS485()
	{
		if (portState == PORT_STATE_CLOSED)
			throw new IllegalStateException("serial port is closed");
		return commGetRS485(portNum);
	}
	
	private static native boolean commGetRS485(int port);

	/**
	 * Fast slew is driven through the RTS methods, so setFastSlew and setRTS change the same state
	 * and getFastSlew returns whatever getRTS reports.
	 */
	public void setFastSlew(boolean rate)
	{
		setRTS(rate);
	}
	
	public boolean getFastSlew()
	{
		return getRTS();
	}
	
	public void enableDrivers(boolean state)
	{
		if (portState == PORT_STATE_CLOSED)
			throw new IllegalStateException("serial port is closed");
		commEnableDrivers(portNum, state);
	}
	
	private static native void commEnableDrivers(int port, boolean state);
	
	public boolean getDriversEnabled()
	{
		if (portState == PORT_STATE_CLOSED)
			throw new IllegalStateException("serial port is closed");
		return commGetDriversEnabled(portNum);
	}
	
	private static native boolean commGetDriversEnabled(int port);
	
	public void enableReceivers(boolean state)
	{
		if (portState == PORT_STATE_CLOSED)
			throw new IllegalStateException("serial port is closed");
		commEnableReceivers(portNum, state);
	}
	
	private static native void commEnableReceivers(int port, boolean state);
	
	public boolean getReceiversEnabled()
	{
		if (portState == PORT_STATE_CLOSED)
			throw new IllegalStateException("serial port is closed");
		return commGetReceiversEnabled(portNum);
	}
	
	private static native boolean commGetReceiversEnabled(int port);
}
