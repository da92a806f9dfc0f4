/*
 * Binds SerialPort to port STDCOM (4) and exposes a native boot-dialog switch.
 */
package com.dallelor.comm;

public class COMSerialPort extends SerialPort
{
	private static String name = "COM";
	private static int portNum = STDCOM;
	
	public COMSerialPort() 
	{
		super(portNum);
	}
	
	public static String getName() 
	{
		return name;
	}
	
	public static native void setBootDialog(boolean mode);
}
