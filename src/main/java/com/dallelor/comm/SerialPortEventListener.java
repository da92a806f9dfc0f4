package com.dallelor.comm;

import java.util.EventListener;

/**
 * Receives the events of a serial port. SerialPortThread calls serialEvent on its own thread for
 * each event whose notification is requested.
 */
public interface SerialPortEventListener extends EventListener
{
	/**
	 * Called on SerialPortThread's thread, so a slow handler holds back the events after it.
	 */
	public void serialEvent(SerialPortEvent event);
}
