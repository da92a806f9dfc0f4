package com.dallelor.comm;

import java.util.EventObject;

/**
 * One serial port event: its type (1 data available, 2 output empty, 3 CTS, 7 overrun, 8 parity,
 * 9 framing, 10 break) and the old and new values that SerialPortThread decodes from the native
 * result.
 */
public class SerialPortEvent extends EventObject
{
	private int eventType;
	private boolean oldValue;
	private boolean newValue;

	/**
	 * The port becomes the event's source; EventObject refuses a null source.
	 */
	public SerialPortEvent(SerialPort port, int eventType, boolean oldValue, boolean newValue)
	{
		super(port);
		this.eventType = eventType;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public int getEventType()
	{
		return eventType;
	}

	public boolean getOldValue()
	{
		return oldValue;
	}

	public boolean getNewValue()
	{
		return newValue;
	}
}
