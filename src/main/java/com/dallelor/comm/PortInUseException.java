/*
 * Thrown by SerialPort.open when ownership fails; currentOwner names the holding thread or
 * process.
 */
package com.dallelor.comm;

public class PortInUseException extends Exception
{
	public String currentOwner;
	
	PortInUseException(String currentOwner)
	{
		super("Port currently owned by " + currentOwner);
		this.currentOwner = currentOwner;
	}
}
