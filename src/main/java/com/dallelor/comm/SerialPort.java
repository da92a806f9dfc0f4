package com.dallelor.comm;

import com.dallelor.system.JANOS;

import java.io.IOException;
import java.util.TooManyListenersException;

/**
 * Base for the COM and AUX ports. owned, owner and portNames are static, so they are shared by
 * every instance of both subclasses.
 */
public class SerialPort 
{
	public static final int STDCOM = 4;
	public static final int STDAUX = 5;
	
	public static final int SPEED_110 = 110;
	public static final int SPEED_150 = 150;
	public static final int SPEED_300 = 300;
	public static final int SPEED_600 = 600;
	public static final int SPEED_1200 = 1200;
	public static final int SPEED_2400 = 2400;
	public static final int SPEED_4800 = 4800;
	public static final int SPEED_9600 = 9600;
	public static final int SPEED_14400 = 14400;
	public static final int SPEED_19200 = 19200;
	public static final int SPEED_28800 = 28800;
	public static final int SPEED_31250 = 31250;
	public static final int SPEED_38400 = 38400;
	public static final int SPEED_56000 = 56000;
	public static final int SPEED_57600 = 57600;
	public static final int SPEED_115200 = 115200;
	public static final int SPEED_128000 = 128000;
	
	public static final int DATABITS_7 = 7;
	public static final int DATABITS_8 = 8;
	
	public static final int STOPBITS_1 = 1;
	public static final int STOPBITS_2 = 2;
	
	public static final int PARITY_NONE = 0;
	public static final int PARITY_ODD = 1;
	public static final int PARITY_EVEN = 2;
	
	public static final int FLOWCONTROL_NONE = 0;
	public static final int FLOWCONTROL_RTSCTS_IN = 1;
	public static final int FLOWCONTROL_RTSCTS_OUT = 2;
	public static final int FLOWCONTROL_XONXOFF_IN = 4;
	public static final int FLOWCONTROL_XONXOFF_OUT = 8;
	
	static final int PORT_STATE_CLOSED = 0;
	static final int PORT_STATE_OPEN = 1;
	boolean isOpen = false;
	
	SerialPortEventListener eventListener;
	SerialPortThread serialthread;
	
	/**
	 * (1<<30) - 1 = 1073741823. This is what getReceiveTimeout reports when no timeout is set.
	 * Native code is sent 0 instead.
	 */
	static final int DEFAULT_SERIAL_READ_TIMEOUT = (1<<30) - 1;
    
	/**
	 * Bit flags combined into notifyFlag in addEventListener. They differ from the event codes
	 * SerialPortThread receives; for example, data available is flag 32 but event 1.
	 */
	static final int NOTIFY_ON_CTS          = 1;
	static final int NOTIFY_ON_PARITY_ERROR = 2;
	static final int NOTIFY_ON_OVERRUN_ERROR= 4;
	static final int NOTIFY_ON_FRAMING_ERROR= 8;
	static final int NOTIFY_ON_OUTPUT_EMPTY = 16;
	static final int NOTIFY_ON_DATA_AVAILABLE=32;
	static final int NOTIFY_ON_BREAK_INTERRUPT=64;
	
	
    int inputBufferSize = 1;
    int outputBufferSize = 1024;
    
	boolean requestedNotifyOnDataAvailable;
	boolean requestedNotifyOnOutputEmpty;
	boolean requestedNotifyOnCTS;
	boolean requestedNotifyOnOverrunError;
	boolean requestedNotifyOnParityError;
	boolean requestedNotifyOnFramingError;
	boolean requestedNotifyOnBreakInterrupt;
	
	private int threshold = 1, receiveTimeout = DEFAULT_SERIAL_READ_TIMEOUT;
	private int flowControl = SerialPort.FLOWCONTROL_NONE;
	
	private static String[] portNames = null;
	int portNum;
	private static boolean owned = false;
	private static String owner = null;
	int portState;
	
	private SerialInputStream inputStream;
	private SerialOutputStream outputStream;
	
	private static native int commGetBaudRate(int portNum);
	private static native int commGetFlow(int portNum);
	private static native int commGetFormat(int portNum);
	private static native void commSendBreak(int portNum, int millis);
	private static native void commSetBaudRate(int portNum, int speed);
	private static native void commSetFlow(int portNum, int flow);
	private static native void commSetFormat(int portNum, int format);
	private static native int commGetOwnerProcID(int portNum);
	private static native boolean commSetOwnership(int port, boolean own);
	
	protected SerialPort(int port)
	{
		// Only STDCOM (4) and 6 are accepted.
		if (port != STDCOM && port != 6)
			throw new IllegalArgumentException("Invalid port " + port);
		portNum = port;
	}
	
	/**
	 * A port must be "opened" before reading or writing via input or output
	 * streams associated with the port.  The port remains exclusively yours until <code>close</code>
	 * is called.
	 * @throws PortInUseException if the port is already in use
	 */
	public void open() throws PortInUseException, IOException
	{
		// The native ownership claim decides availability. On failure the owner reported is the
		// thread name stored here if owned is set, otherwise the name of the process whose ID the
		// native layer returns.
		if (!commSetOwnership(portNum, true)) //already in use
		{
			if (owned) 
				throw new PortInUseException(owner);
			else
				throw new PortInUseException( JANOS.getProcessName(commGetOwnerProcID(portNum)) );
		}
		owned = true;
		owner = Thread.currentThread().getName();
		// Must be set before the stream getters are called, because they throw
		// IllegalStateException on a closed port.
		portState = PORT_STATE_OPEN;
		inputStream = getInputStream();
		inputStream.open();
		outputStream = getOutputStream();
		outputStream.open();
		// A threshold of 1 matches the initial value of the threshold field.
		inputStream.enableReceiveThreshold(1);
	}
	
	/**
	 * Close the serial port. The default state of a serial port is closed. 
	 */
	public void close()
	{
		// Closing a port that is not open does nothing, so repeated close calls are harmless.
		if (portState != PORT_STATE_OPEN)
			return;
		// The listener thread is stopped before ownership is released.
		removeEventListener();
		// Any failure while releasing is swallowed, so close never throws. The stream objects are
		// kept and reused by a later open.
		try
		{
			portState = PORT_STATE_CLOSED;
			commSetOwnership(portNum,false);
			owned = false;
			owner = null;
			inputStream.close();
			outputStream.close();
		}
		catch(Exception e) { }
	}
	
	/**
	 * Set the baud rate and the data bits, stop bits, and parity.
	 * @param baudRate baud rate
	 * @param dataBits dataBits must be SerialPort.DATABITS_8 or SerialPort.DATABITS_7
	 * @param stopBits stopBits may be SerialPort.STOPBITS_1 or SerialPort.STOPBITS_2
	 * @param parity parity <code>_ODD, _EVEN</code>, or <code>_NONE</code>
	 * @see #setBitParameters 
	 * @throws UnsupportedCommOperationException if the requested parameters are illegal
	 */
	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
		throws UnsupportedCommOperationException
	{ 
		if (portState == PORT_STATE_CLOSED)
			throw new IllegalStateException("serial port is closed");
		
		// The bit parameters are validated before the baud rate is applied, so an invalid
		// dataBits, stopBits or parity changes nothing.
		setBitParameters(dataBits, stopBits, parity);
		commSetBaudRate(portNum, baudRate);
	}
	
	public int getBaudRate()
	{ 
		return commGetBaudRate(portNum);
	}

	/**
	 * Set only the stop bits, data bits, and parity on the open serial port 
	 * @param dataBits dataBits must be SerialPort.DATABITS_8 or SerialPort.DATABITS_7
	 * @param stopBits stopBits may be SerialPort.STOPBITS_1 or SerialPort.STOPBITS_2
	 * @param parity parity <code>_ODD, _EVEN</code>, or <code>_NONE</code>
	 * @throws UnsupportedCommOperationException if the parameters are illegal
	 */
	public void setBitParameters(int dataBits, int stopBits, int parity)
		throws UnsupportedCommOperationException
	{
		if (portState == PORT_STATE_CLOSED)
			throw new IllegalStateException("serial port is closed");
		
		// All three arguments are validated before commSetFormat, so an invalid one changes
		// nothing. For example, 7 data bits, 2 stop bits and even parity give 0x40|0x08|0x20 =
		// 0x68.
		int mode = 0;
		switch(dataBits)
		{
		case DATABITS_7:	mode |= 0x40; break;
		case DATABITS_8:	break;
		default:	throw new UnsupportedCommOperationException("invalid dataBits");
		}
		switch (stopBits)
		{
		case STOPBITS_1:	break;
		case STOPBITS_2:	mode |= 0x08; break;
		default:	throw new UnsupportedCommOperationException("invalid stopBits");
		}
		switch (parity)
		{
		case PARITY_NONE:	break;
		case PARITY_ODD:	mode |= 0x30; break;
		case PARITY_EVEN:	mode |= 0x20; break;
		default: throw new UnsupportedCommOperationException("invalid parity");
		}		
		commSetFormat(portNum, mode);
	}
	
	/**
	 * Returns the number of data bits, as set through setBitParameters().
	 * @return 7 or 8
	 */
	public int getDataBits()
	{
		int mode = commGetFormat(portNum); 
		if ((mode & 0x40) != 0)
			return DATABITS_7;
		else
			return DATABITS_8;
	}
	
	/**
	 * Returns the number of stop bits, as set through setBitParameters().
	 * @return 1 or 2
	 */
	public int getStopBits()
	{ 
		int mode = commGetFormat(portNum);
		if ((mode & 0x08) != 0)
			return STOPBITS_2;
		else
			return STOPBITS_1;
	}
	
	/**
	 * Returns the current parity setting.
	 * @return one of the PARITY_ constants
	 */
	public int getParity()
	{
		int mode = commGetFormat(portNum);
		// Odd parity sets both bits, so the 0x30 test must come first. 0x10 alone reads as
		// PARITY_NONE.
		if ((mode & 0x30) == 0x30)
			return PARITY_ODD;
		else if ((mode & 0x30) == 0x20)
			return PARITY_EVEN;
		else 
			return PARITY_NONE;
	}
	
	/**
	 * Answer a <code>SerialInputStream</code> to read
	 * from the serial port's receive buffer, or throw an exception
	 * if the port is not open.
	 */
	public SerialInputStream getInputStream() throws IOException
	{
		if (portState == PORT_STATE_CLOSED)
			throw new IllegalStateException("serial port is closed");
		if (inputStream == null)
		{
			// Input uses the port number and echo the next one up (COM 4/5, AUX 6/7). Echo is
			// turned off so received bytes are not written back.
			inputStream = new SerialInputStream(portNum,portNum+1);
			inputStream.setEcho(false);
		}
		return inputStream;
	}
	
	/**
	 * Answer a <code>SerialOutputStream</code>
	 * for the serial port, or throw an exception
	 * if the port is not open.
	 */
	public SerialOutputStream getOutputStream() throws IOException
	{
		if (portState == PORT_STATE_CLOSED)
			throw new IllegalStateException("serial port is closed");
		if (outputStream == null)
		{
			// portNum+1 gives 5 for COM and 7 for AUX, matching COMOUT and AUXOUT.
			outputStream = new SerialOutputStream(portNum+1);
		}
		return outputStream;
	}
	
	/**
	 * Set the specified flow control mode.
	 * @param mode a combination of the FLOWCONTROL_ constants
	 */
	public void setFlowControlMode(int mode)
		throws UnsupportedCommOperationException
	{
		if (portState == PORT_STATE_CLOSED)
			throw new IllegalStateException("serial port is closed");
		
		// The mode is an OR of FLOWCONTROL_ bits, e.g. RTSCTS_IN|RTSCTS_OUT = 3. It is passed on
		// unchecked, and getFlowControlMode reads back the native value, not this field.
		this.flowControl = mode;
		commSetFlow(portNum, mode);		
	}
	
	/**
	 * Get the current serial port's flow control mode.
	 */
	public int getFlowControlMode()
	{
		if (portState == PORT_STATE_CLOSED)
			throw new IllegalStateException("serial port is closed");
		return commGetFlow(portNum);
	}
	
	/**
	 * Send the Break signal for the specified number of milliseconds.
	 */
	public void sendBreak(int millis)
	{
		if (portState == PORT_STATE_CLOSED)
			throw new IllegalStateException("serial port is closed");
		commSendBreak(portNum, millis);
	}
	
	/**
	 * Set the SerialPortEventListener for this port.
	 * @throws TooManyListenersException if this port already has an event listener
	 */
	
	public void addEventListener(SerialPortEventListener listener) throws TooManyListenersException 
	{
		if (portState == PORT_STATE_CLOSED)
			throw new IllegalStateException("serial port is closed");
		// Only one listener is allowed. Another can be added only after removeEventListener.
		if (eventListener != null)
			throw new TooManyListenersException();
		eventListener = listener;
		int notifyFlag = 0;
		notifyFlag |= (requestedNotifyOnOutputEmpty==false?0:NOTIFY_ON_OUTPUT_EMPTY);
		notifyFlag |= (requestedNotifyOnDataAvailable==false?0:NOTIFY_ON_DATA_AVAILABLE);
		notifyFlag |= (requestedNotifyOnCTS==false?0:NOTIFY_ON_CTS);
		notifyFlag |= (requestedNotifyOnOverrunError==false?0:NOTIFY_ON_OVERRUN_ERROR);
		notifyFlag |= (requestedNotifyOnParityError==false?0:NOTIFY_ON_PARITY_ERROR);
		notifyFlag |= (requestedNotifyOnFramingError==false?0:NOTIFY_ON_FRAMING_ERROR);
		notifyFlag |= (requestedNotifyOnBreakInterrupt==false?0:NOTIFY_ON_BREAK_INTERRUPT);
		// The thread starts here only if some notification was already requested. Otherwise
		// addNotification starts it later, when one is enabled while a listener is set.
		if (serialthread == null && notifyFlag != 0) 
		{
			serialthread = new SerialPortThread(this);
			serialthread.start();
		}
	}
	 
	/**
	 * Remove the SerialPortEventListener event listener.
	 */
	public synchronized void removeEventListener()
	{
		if (serialthread != null) 
			serialthread.stopEventListener();
		serialthread = null;
		eventListener = null;
	}
	
	/**
	 * Requests that a SerialPortEvent event be delivered when
	 * new data is available in the receive buffer.
	 * @param value
	 */
	public void notifyOnDataAvailable(boolean value)
	{
		this.requestedNotifyOnDataAvailable = value;
		
		addNotification(value, NOTIFY_ON_DATA_AVAILABLE);
	}
	private static native void commAddNotify(int port, boolean enable, int notify);
	private void addNotification(boolean requestedNotify, int notifyFlag)
	{
		// The native notification is updated even when no listener is set. Disabling one never
		// stops the thread.
		commAddNotify(portNum, requestedNotify, notifyFlag);
		if (requestedNotify && eventListener != null && this.serialthread == null)
		{
			serialthread = new SerialPortThread(this);
			serialthread.start();
		}
	}
	
	/**
	 * Requests that a SerialPortEvent event be delivered when the output buffer is empty.
	 * @param value
	 */
	public void notifyOnOutputEmpty(boolean value)
	{
		this.requestedNotifyOnOutputEmpty = value;
		addNotification(value, NOTIFY_ON_OUTPUT_EMPTY);
	}
	
	/**
	 * Requests that a SerialPortEvent event be delivered when the SerialPort CTS (clear to send) state changes
	 * from false to true, or vice versa.
	 */
	public void notifyOnCTS(boolean value)
	{
		this.requestedNotifyOnCTS = value;
		addNotification(value, NOTIFY_ON_CTS);
	}
	
	/**
	 * Requests that a SerialPortEvent event be delivered when an overrun 
	 * condition is detected.
	 */
	public void notifyOnOverrunError(boolean value)
	{
		this.requestedNotifyOnOverrunError = value;
		addNotification(value, NOTIFY_ON_OVERRUN_ERROR);
	}
	
	public void notifyOnParityError(boolean value)
	{
		this.requestedNotifyOnParityError = value;
		addNotification(value, NOTIFY_ON_PARITY_ERROR);
	}
	
	public void notifyOnFramingError(boolean value)
	{
		this.requestedNotifyOnFramingError = value;
		addNotification(value, NOTIFY_ON_FRAMING_ERROR);
	}
	
	public void notifyOnBreakInterrupt(boolean value)
	{
		this.requestedNotifyOnBreakInterrupt = value;
		addNotification(value, NOTIFY_ON_BREAK_INTERRUPT);
	}
	
	public void enableReceiveThreshold(int value)
		throws UnsupportedCommOperationException
	{
		try 
		{
			// Only IOException is caught. On a closed port, getInputStream's IllegalStateException
			// propagates.
			if (inputStream == null)
				inputStream = getInputStream();
		}
		catch (IOException ioe)
		{
			throw new IllegalStateException("Unable to get inputstream");
		}
		this.threshold = value;
		inputStream.enableReceiveThreshold(value);
	}
	
	public void disableReceiveThreshold()
	{
		try 
		{
			if (inputStream == null)
				inputStream = getInputStream();
		}
		catch (IOException ioe)
		{
			return;
		}
		// Resets to 1, the same default open() applies.
		this.threshold = 1;
		inputStream.disableReceiveThreshold();
	}
	
	public boolean isReceiveThresholdEnabled()
	{
		// Reports false until a stream has been created, whatever native state exists.
		if (inputStream == null)
			return false;
		return inputStream.isReceiveThresholdEnabled();
	}
	
	public int getReceiveThreshold()
	{
		return this.threshold;
	}
	
	public void enableReceiveTimeout(int value)
		throws UnsupportedCommOperationException
	{
		if (portState == PORT_STATE_CLOSED)
			throw new IllegalStateException("serial port is closed");
		try 
		{
			if (inputStream == null)
				inputStream = getInputStream();
		}
		catch (Exception e) { 
			// If the stream cannot be obtained, the call returns silently and receiveTimeout keeps
			// its old value.
			return; 
		}
		inputStream.enableReceiveTimeout(value);
		this.receiveTimeout=value;
	}
	
	public void disableReceiveTimeout()
	{
		if (portState == PORT_STATE_CLOSED)
			throw new IllegalStateException("serial port is closed");
		this.receiveTimeout = DEFAULT_SERIAL_READ_TIMEOUT;
		if (inputStream == null)
			return;
		inputStream.disableReceiveTimeout();
	}
	
	public boolean isReceiveTimeoutEnabled()
	{
		if (inputStream == null)
			return false;
		return inputStream.isReceiveTimeoutEnabled();
	}
	
	public int getReceiveTimeout()
	{
		return this.receiveTimeout;
	}
	
	public void enableReceiveFraming(int value)
		throws UnsupportedCommOperationException
	{
		throw new UnsupportedCommOperationException();
	}
	
	public void disableReceiveFraming()
	{
	}
	
	public boolean isReceiveFramingEnabled() 
	{
		return false;
	}
	
	public int getReceiveFramingByte()
	{
		return -1;
	}
	
	public void setInputBufferSize(int size)
	{
		// No open-state check here, unlike most setters.
		commSetBuffer(portNum, size);
	}
	
	private static native void commSetBuffer(int portNum, int bufferSize);
	
	public int getInputBufferSize()
	{
		return commGetBuffer(portNum);
	}
	private static native int commGetBuffer(int portNum);
	
	public void setOutputBufferSize(int size)
	{
	}
	
	public int getOutputBufferSize()
	{
		return this.outputBufferSize;
	}
	
	static String[] getPortNames()
	{
		// Built once, and the same array is returned on every call.
		if (portNames == null)
		{
			portNames = new String[2];
			portNames[0] = "COM";
			portNames[1] = "AUX";
		}
		return portNames;
	}
}
