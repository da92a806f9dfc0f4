/*
 * Runs as a daemon thread that blocks in native waitOnSerialNotify for the port's next event and
 * reads the event type from the result's low byte. It calls the port's listener only when the
 * matching requestedNotifyOn flag is set. SerialPort creates and starts it once a listener and a
 * notification are both present. stopEventListener clears the loop flag and then calls native
 * stopSerialNotify.
 */
package com.dallelor.comm;

class SerialPortThread extends Thread 
{
	private SerialPort jSerialPort;
	/**
	 * Volatile because stopEventListener runs on another thread and the loop must see the cleared
	 * flag.
	 */
	private volatile boolean eventListenerEnabled;
	private SerialPortEvent serialPortEvent;
	
	private native int waitOnSerialNotify(int portNum);
	
	SerialPortThread() 
	{
		super();
	}
	
	public SerialPortThread(SerialPort jSerialPort) 
	{
		this.jSerialPort = jSerialPort;
		eventListenerEnabled = true;
		this.setDaemon(true);
	}
	
	private native void stopSerialNotify(int portNum);
	
	void stopEventListener() 
	{
		eventListenerEnabled = false;
		stopSerialNotify(jSerialPort.portNum);		
	}
	
	public void run() 
	{
		while (eventListenerEnabled) 
		{
			// Any exception, including one thrown by the listener, is caught and the loop waits
			// again.
			try 
			{
				int result = waitOnSerialNotify(jSerialPort.portNum);
				// Checked again after the wait so an event that arrives after stopEventListener is
				// dropped, not delivered.
				if (!eventListenerEnabled) break;
				// low byte of the native result is the event type
				switch (result & 0xff) 
				{
					case 1:
						if (jSerialPort.requestedNotifyOnDataAvailable) 
							fireEvent(1, 0);	
						break;
					case 2:
						if (jSerialPort.requestedNotifyOnOutputEmpty) 
							fireEvent(2,result);
						break;
					case 3:
						if (jSerialPort.requestedNotifyOnCTS)
							fireEvent(3, result);
						break;
					case 7:
						if (jSerialPort.requestedNotifyOnOverrunError)
							fireEvent(7, result);
						break;
					case 8:
						if (jSerialPort.requestedNotifyOnParityError)
							fireEvent(8, result);
						break;
					case 9:
						if (jSerialPort.requestedNotifyOnFramingError)
							fireEvent(9, result);
						break;
					case 10:
						if (jSerialPort.requestedNotifyOnBreakInterrupt)
							fireEvent(10, result);
						break;
				}
			} 
			catch (Exception e) 
			{
			}
		}           	
	}
	
    public void fireEvent(int eventType, int result) 
    {
    	// Bits 8–15 and 16–23 become the old and new values of the event. For example,
    	// 0x00010009 gives type 9, old value false, new value true. Event 1 passes 0, so both are
    	// false.
    	int oldValue = (result & 0xff00);
    	int newValue = (result & 0xff0000);
    	serialPortEvent = new SerialPortEvent( jSerialPort, eventType, oldValue != 0, newValue!= 0);
    	jSerialPort.eventListener.serialEvent(serialPortEvent);
    }
    
}
