package com.dallelor.system;

/**
 * JANOS interface into base operating system functionality
 */
public class JANOS
{
	/** Normal digital input logic reading */
	public static final int INPUT_COND_NONE = 0;

	/** Invert logic of digital input reading */
	public static final int INPUT_COND_INVERT = 1;

	/** Always read digital input as a logical zero */
	public static final int INPUT_COND_0 = 2;

	/** Always read digital input as a logical one */
	public static final int INPUT_COND_1 = 3;

	/**
	 * Gets the JANOS version
	 *
	 * @return the version of JANOS
	 */
	public static native String getVersion();

	/**
	 * Gets the last POR (power on restart) code
	 *
	 * @return the last POR code
	 */
	public static native int getPOR();

	/**
	 * Gets the JANOS version as a series of integers
	 *
	 * @return the version of JANOS
	 */
	public static native int[] getVersionNum();

	/**
	 * Gets the serial number
	 *
	 * @return the serial number
	 */
	public static native int getSerialNumber();

	/**
	 * Checks to see if the current user is the "admin" user.
	 *
	 * @return true if the current user is the "admin" user
	 */
	public static native boolean isCurrentUserAdmin();

	/**
	* Gets the UID of the current user.
	*
	* @return UID of the current user
	*/
	public static native byte getCurrentUID();

	/**
	* Checks to see if the user with the specified UID is a
	* member of the "admin" group.
	*
	* @param uid the UID of interest
	* @return true if the user is a member of the "admin" group
	*/
	public static native boolean isAdmin(byte uid);

	/**
	 * Gets the name of the user whose UID is the specified value.
	 *
	 * @param uid the UID of interest
	 * @return name of the specified user
	 */
	public static native String getUserNameByUID(byte uid);

	/**
	 * Gets the UID of the user with the specified name.
	 *
	 * @param user the name of the user of interest
	 * @return UID of the specified user
	 */
	public static native int getUIDByUserName(String user);

	/**
	 * Gets the name of the current user.
	 *
	 * @return name of the current user
	 */
	public static native String getCurrentUserName();

	/**
	 * Gets the environment for the whole system.
	 * Note that the values in the environment are unencrypted.
	 *
	 * @return system environment
	 */
	public static native java.util.Hashtable getSystemEnvironment();

	/**
	 * Gets the environment for the current user.
	 * Note that the values in the environment are unencrypted.
	 *
	 * @return current user environment
	 */
	public static native java.util.Hashtable getCurrentEnvironment();

	/**
	* Gets the unencrypted value for the specified key in the current environment.
	* Unencrypted value for missing entry is reported as a null string.
	*
	* @param key the key to look up
	* @return unencrypted value for specified key, null string if missing
	*/
	public static native String getFromCurrentEnvironment(String key);

	/**
	* Executes the command with or without waiting for termination of the command.
	* The input stream, print streams and environment arguments are not used.
	* To redirect to a file, place > filename at the end of the command.
	* To append to a file, place >> filename at the end of the command.
	*
	* @param in input for command (not used)
	* @param out print stream for command standard output (not used)
	* @param err print stream for command standard error (not used)
	* @param command command to execute
	* @param env environment for the command (not used)
	* @param bg command runs in background without waiting for termination if true
	*/
	public static void execute(String command, java.io.InputStream in,
                              java.io.PrintStream out, java.io.PrintStream err, java.util.Hashtable env, boolean bg)
   {
     // Only command and bg reach the native layer; in, out, err and env are dropped.
     exec(command,bg);
   }

   private static native void exec(String command, boolean bg);

   public static int getFreeRAM()
   {
      // Public wrapper so the native entry point stays private.
      return(getFreeRAMNative());
   }

   private static native int getFreeRAMNative();

   public static native long uptimeMillis();

   public static native void syslog(String message);

   public static native void sendMail(String recipient, String subject, String message);

	/**
	 * Gets the program IO signature of the I/O configuration, inputs, outputs, and assigned functions.
	 *
	 * @return program IO signature for the current IO configuration
	 */
	public static native long getIoSignature();

	/**
	 * Gets the boolean state of a digital input.
	 * <p>
	 * Digital input number starts with index zero.
	 *
	 * @param input digital input to read
	 * @return boolean state of specified input which is more than zero for true
	 */
	public static native boolean isInputSet(int input);

	/**
	 * Gets the latching state of a digital input.
	 * <p>
	 * Digital input number starts with index zero.
	 *
	 * @param input digital input to read
	 * @return boolean state of specified input which is more than zero if latching
	 */
	public static native boolean isLatching(int input);

	/**
	 * Gets the latched state of a digital input.
	 * <p>
	 * Digital input number starts with index zero.
	 *
	 * @param input digital input to read
	 * @return boolean state of specified latched input which is more than zero if set AND latched
	 */
	public static native boolean isInputLatched(int input);

	/**
	 * Resets the latched state of a digital input.
	 * <p>
	 * Digital input number starts with index zero.
	 *
	 * @param input digital input whose latch is to be cleared
	 */
	public static native void resetLatchedInput(int input);

   /**
	 * Gets the boolean state of a digital output.
	 * <p>
	 * Digital output number starts with index zero.
	 *
	 * @param output digital output to read
	 * @return boolean state of specified output
	 */
   public static native boolean isOutputSet(int output);

	/**
	 * Gets states of all digital inputs.
	 * <p>
	 * The state of each digital input starts at bit index zero.
	 * For example, 11 decimal or 1011 binary means digital inputs 0,1,3 are set.
	 *
	* @return zero on error or digital input states
	 */
   public static native int getInputStates();

	/**
	 * Sets digital input voltage conditioning to normal, inverted, always set, or always clear.
	 * <p>
	 * Digital input number starts with index zero.
	 * The number of digital inputs depends on the hardware platform.
	 * <p>
	 * <table border="1" summary="digital input voltage conditioning" cellpadding="3" cellspacing="0" width="400">
	 * <tr><td align="center">Conditioning</td>       <td align="center">Description</td></tr>
	 * <tr><td align="center">JANOS.INPUT_COND_NONE</td>   <td align="center">Normal digital input logic reading</td></tr>
	 * <tr><td align="center">JANOS.INPUT_COND_INVERT</td> <td align="center">Invert logic of digital input reading</td></tr>
	 * <tr><td align="center">JANOS.INPUT_COND_0</td>      <td align="center">Always read digital input as a logical zero</td></tr>
	 * <tr><td align="center">JANOS.INPUT_COND_1</td>      <td align="center">Always reads digital input as a logical one</td></tr>
	 * </table>
	 *
	 * @param input digital input to condition
	 * @param conditioning voltage conditioning for the indicated digital input
	 */
   public static native void setInputConditioning(int input, int conditioning);

	/**
	 * Gets digital input voltage conditioning.
	 * <p>
	 * Digital input number starts with index zero.
	 * The number of digital inputs depends on hardware platform.
	 * <p>
	 * <table border="1" summary="digital input voltage conditioning" cellpadding="3" cellspacing="0" width="400">
	 * <tr><td align="center">Conditioning</td>       <td align="center">Description</td></tr>
	 * <tr><td align="center">JANOS.INPUT_COND_NONE</td>   <td align="center">Normal digital input logic reading</td></tr>
	 * <tr><td align="center">JANOS.INPUT_COND_INVERT</td> <td align="center">Invert logic of digital input reading</td></tr>
	 * <tr><td align="center">JANOS.INPUT_COND_0</td>      <td align="center">Always read digital input as a logical zero</td></tr>
	 * <tr><td align="center">JANOS.INPUT_COND_1</td>      <td align="center">Always reads digital input as a logical one</td></tr>
	 * </table>
	 *
	 * @param input digital input whose conditioning is to be read
	 * @return voltage conditioning for the indicated digital input
	 */
   public static native int getInputConditioning(int input);

	/**
	 * Gets states of all digital outputs.
	 * <p>
	 * The state of each digital output starts at bit index zero.
	 * For example, 11 decimal or 1011 binary means digital outputs 0,1,3 are set.
	 *
	 * @return digital output states
	 */
	public static native int getOutputStates();

   /**
    * Sets the boolean state of a relay
    *
    * @param output digital relay output to set
    * @param state boolean state of specified output
    */
	public static native void setOutputRelay(int output, boolean state);

	/**
	 * Pulses the boolean state of a digital output.
	 * <p>
	 * If this function returns true, there is one or more of the following conditions.
	 * <p>
	 * <table border="1" summary="possible conditions" cellpadding="3" cellspacing="0" width="600">
	 * <tr><td align="center">Condition</td>      <td align="center">Meaning</td></tr>
	 * <tr><td align="center">Pulse Time</td>     <td align="center">Length of pulse cannot be zero when function is returns true.</td></tr>
	 * <tr><td align="center">High or Low</td>    <td align="center">High and Low must be unequal when function returns true.</td></tr>
	 * <tr><td align="center">Control Scheme</td> <td align="center">Pulsed outputs must be of SIMPLE or PWM control scheme.</td></tr>
	 * </table>
	 *
	 * @param output digital output number
	 * @param highTime is the time to stay high in milliseconds
	 * @param lowTime is the time to stay low in milliseconds, ignored for SIMPLE output control scheme
    *
	 * @return false if arguments are incorrect
	 */
	public static native boolean setOutputPulsed(int output, int highTime, int lowTime);

  /**
    * Sets the state of all outputs.
    *
    * @param output digital output number to set
    * @param states the state to set
     */
   public static native void setOutputStates(int output, int states);

	/**
	 * Gets counted number of pulses that accumulated on the input.
	 * <p>
	 * Digital input number starts with index zero.
	 * The number of digital inputs depends on hardware platform.
	 * <p>
	 * If counting mode is QUADRATURE, one of the digital inputs serves as marker
	 * used for reference or as gate. This information is transparent
	 * to the user and is accounted for resulting in correct count when
	 * counter value is read. The changes in counter value are always
	 * reported correctly as seen by the user.
	 *
	 * @param input digital input pulse counter
	 * @return the accumulated number of pulses
	 */
   public static native int getInputCounter(int input);

	/**
	 * Clears the counted number of pulses that accumulated on the input.
	 * <p>
	 * Digital input counter number starts with index zero.
	 * The number of digital inputs depends on hardware platform.
	 * <p>
	 * @param input digital input counter to reset
	 */
   public static native void resetInputCounter(int input);

	/**
	 * Sets the counted number of pulses that accumulated on the input.
	 * <p>
	 * Digital input counter number starts with index zero.
	 * The number of digital inputs depends on hardware platform.
	 * <p>
	 * If input is configured for marked or gated quadrature counting,
	 * marker input will be used automatically for reference or ignored
	 * respectively.
	 * <p>
	 * The marker input must match the quadrature counter input with the
	 * following assignment:
	 * <p>
	 * Quadrature Counter Input    Marker Input
	 * <p>
	 *   0                            2
	 *   1                            3
	 *   5                            6
	 *   8                            9
	 *
	 * @param input digital input pulse counter
	 * @param count pulse count value to set
	 */
	public static native void setInputCounter(int input, int count);

	/**
	 * Increments the counted number of pulses that accumulated on the input.
	 * <p>
	 * Digital input counter number starts with index zero.
	 * The number of digital inputs depends on hardware platform.
	 * <p>
	 * Nothing is done if input is configured as quadrature count.
	 *
	 * @param inputMeter digital input pulse counter
	 */
	public static native void incInputCounter(int inputMeter);

	/**
	 * Gets the number of seconds the digital output has been on since last reset.
	 * <p>
	 * Digital output usage meter number starts with index zero.
	 * The number of digital outputs depends on hardware platform.
	 *
	 * @param outputMeter digital output whose usage time to read
	 * @return the number of seconds the digital output has been on
	 */
	public static native long getUsageMeter(int outputMeter);

	/**
	 * Resets accumulated time counter for the specified digital output.
	 * <p>
	 * Digital output usage meter number starts with index zero.
	 * The number of digital outputs depends on hardware platform.
	 *
	 * @param output digital output whose usage timer to reset
	 */
	public static native void resetUsageMeter(int output);


	// Analog I/O Functions

	/**
	 * Reads a high accuracy RTD input for temperature or resistance.
	 * <p>
	 * RTD input number starts with index zero.
	 * The number of RTD inputs depends on hardware platform.
	 * A negative value is returned on error or if specified input does not support RTD.
	 * <p>
	 * If indexed input is set to resistance mode, then the value is reported in ohms.
	 * Resistance range is 0 to 650 OHMs. If temperature mode is set, the value is reported
	 * in degrees of Centigrade, -50.0 .. 150.0 C. Certain hardware suffixes limit this range.
	 * See the product datasheet for the details.
	 *
	 * @param input RTD input to read
	 * @return temperature or resistance reported by RTD input
	 */
	public static native double getRtdIn(int input);

	/**
	 * Sets voltage value of specified 10V analog output.
	 * <p>
	 * Analog output number starts with index zero.
	 * This function does nothing on invalid index, on hardware which does not have 10V outputs,
	 * or if the specified output voltage is out of the 0.0 .. 10.0V parameter range.
	 *
	 * @param output analog output voltage selected
    * @param value the voltage to set
	 */
	public static native void set10vOut(int output, double value);

	/**
	 * Reads SW configurable high resolution 0-10V analog input to get value in volts.
	 * <p>
	 * Analog input number starts with index zero.
	 * The number of available 10V inputs depend on hardware capabilities.
	 * A negative value is returned on error or if specified input does not support 10V functionality.
	 *
	 * @param input analog input to read
	 * @return voltage on the specified analog input
	 */
	public static native double get10vIn(int input);

	/**
	 * Reads SW configurable high resolution 0-10V analog output to get value in volts.
	 * <p>
	 * Analog output number starts with index zero.
	 * The number of available 10V outputs depend on hardware capabilities.
	 * A negative value is returned on error or if specified output does not support 10V functionality.
	 *
	 * @param output analog output to read
	 * @return voltage on the specified analog output
	 */
	public static native double get10vOut(int output);


	/**
	 * Sets SW configurable 4-20mA high resolution analog output.
	 * <p>
	 * Analog output number starts with index zero.
	 * The number of available 420 outputs depend on hardware capabilities.
    *
    * @param output analog output to set
	 * @param value current to set on specified output in Amps
	 */
	public static native void set420Out(int output, double value);

	/**
	 * Reads SW configurable 4-20mA high resolution analog input current.
	 * <p>
	 * Analog input number starts with index zero.
	 * The number of available 420 inputs depend on hardware capabilities.
	 * A negative value is returned on error or if specified input does not support 420 functionality.
	 * <p>
	 * The reported current is in Amperes. Multiply by 1000 to get mA reading.
	 *
	 * @param input analog input to read
	 * @return current present on specified input
	 */
	public static native double get420In(int input);

	/**
	 * Reads SW configurable 4-20mA high resolution analog output current.
	 * <p>
	 * Analog output number starts with index zero.
	 * The number of available 420 outputs depend on hardware capabilities.
	 * A negative value is returned on error or if specified output does not support 420 functionality.
	 * <p>
	 * The reported current is in Amperes. Multiply by 1000 to get mA reading.
	 *
	 * @param output analog output to read
	 * @return current present on specified output
	 */
	public static native double get420Out(int output);

	/**
	 * Get temperature value of one of the internal temperature sensors.
	 * <p>
	 * Internal temperature sensor number starts with index zero.
	 * The number of available sensors depends on the controller type and capabilities.
	 * If -1 is specified or on invalid sensor number index, a negative value is returned.
	 *
	 * @param input temperature sensor to read
	 * @return 	temperature sensor reading in degrees of Centigrade or a negative value on error
	 */
	public static native double getTemp(int input);

   // Registry functions
	public static native String   getRegistryString(String key, String defaultValue);
	/**
	 * Registry readers take a default that is returned when the key is absent.
	 */
	public static native String[] getRegistryKey(String aKey);
	public static native String[] getRegistryList(String aKey);
	public static native boolean  getRegistryBoolean(String key, boolean defaultValue);
	public static native int      getRegistryInt(String key, int defaultValue);
	public static native double   getRegistryDouble(String key, double defaultValue);
	public static native long     getRegistryLastModified(String key);

	public static native boolean  setRegistryString(String key, String value);
	/**
	 * Discards the boolean result of setRegistryString, so callers cannot tell a failed write.
	 */
	public static void setSystemKey(String key, String value){setRegistryString(key,value);}
	public static native boolean  setRegistryKey(String aKey, String[] aList);

	// External device functions

	/**
	 * Gets a list of connected external devices.
	 * <p>
	 * Each external device in the list is represented by 64 bit long data type.
	 * The device type is in lowest 8 bits.
	 * <p>
	 * General format:
	 * <table border="1" summary="long" cellpadding="3" cellspacing="0" width="650">
	 * <tr><td align="center">Byte 7</td><td align="center">Byte 6</td><td align="center">Byte 5</td><td align="center">Byte 4</td></tr>
	 * <tr><td align="center" colspan="4">UUID of device. Universal identifier as 32 bit unsigned integer</td></tr>
	 * <tr><td align="center">Byte 3</td><td align="center">Byte 2</td><td align="center" colspan="2">Byte 0</td></tr>
	 * <tr><td align="center" colspan="2">Required for family identification</td><td align="center" colspan="2">Specific device type</td></tr>
	 * </table>
	 *
	 * The method getDeviceType is used to extract the device type from the device signature.
	 * <p>
	 * @see #getDeviceType
	 *
	 * @return array containing identifiers of supported externally connected devices
	 */
	public static native long[] getExternalDeviceList();

	/**
	 * Gets the alarming external devices.
	 * <p>
	 * Each external device in the list is represented by 64 bit long data type.
	 * The device type is in lowest 8 bits.
	 * <p>
	 * General format:
	 * <table border="1" summary="long" cellpadding="3" cellspacing="0" width="650">
	 * <tr><td align="center">Byte 7</td><td align="center">Byte 6</td><td align="center">Byte 5</td><td align="center">Byte 4</td></tr>
	 * <tr><td align="center" colspan="4">ID of device. Identifier of device instance as 32 bit unsigned integer</td></tr>
	 * <tr><td align="center">Byte 3</td><td align="center">Byte 2</td><td align="center" colspan="2">Byte 0:1</td></tr>
	 * <tr><td align="center" colspan="2">Reserved</td><td align="center" colspan="2">Specific device type</td></tr>
	 * </table>
	 *
	 * The method getDeviceType is used to extract the device type from the device signature.
	 * <p>
	 * @see #getDeviceType
	 *
	 * @return array of IDs of alarming devices or null on error
	 */
	public static native long[] getAlarmingDeviceList();

	/**
	 * Gets the device type from the specified 64 bit device signature.
	 *
   * @param dev long signature (unique to device instance) of the device whose type is sought
	 *
	 * @return extracted device type based on lowest byte of the device signature
	 */
	public static int getDeviceType(long dev)
	{
		// Keeps the lowest byte, so the result is always 0 to 255; for example 0x1234567800001028
		// gives 0x28, which is 40.
		return (int)(dev & 0xFF);
	}

	/**
	 * Reads analog input values from device.
	 *
	 * @param device is the identifier of the device
	 *
	 * @return the analog input values
	 */
	public static native int[] readAnalogInputs(long device);

	/**
	 * Sets output position on specified potentiometer.
	 *
	 * @param device is the identifier of a connected external device
	 * @param pos contains the new position of the selected potentiometer
	 */
	public static native void writeDigPotentiometer(long device, int pos);

	/**
	 * Reads index on specified potentiometer.
	 *
	 * @param device is the identifier of a connected external device
	 *
	 * @return the index of the selected potentiometer, -1 if not supported by device
	 */
	public static native int readDigPotentiometer(long device);

	/**
	 * Reads a block of data from the specified device.
	 *
	 * A read of a device returns data based on the specific device being read.  A null
	 * return value can indicate that the device does not support the readDevice or a
	 * failure has occurred.
	 *
	 * An example of a read of a device will be reading the RTC to get the current time,
	 * in this case time and date is returned.
	 *
	 * @param device is the identifier of the device
	 *
	 * @return the data which is device specific
	 */
	public static native byte[] readDeviceBlock(long device);

	/**
	 * Writes a block of data to the specified device.
	 *
	 * A write to a device takes data based on the specific device being written to.  This data
	 * is specific to the device and will vary depending on the type.  Still,  a write to the
	 * device should follow the format of the data returned by a read of a device.
	 *
	 * An example of a write to a device will be writing the RTC to set the current time. In this
	 * case time and date is being supplied to the RTC.
	 *
	 * @param device is the identifier of the device
	 * @param data the data which is device specific
	 */
	public static native void writeDeviceBlock(long device, byte[] data);


	// Checksum functions

	/**
	 * Generates a CRC8 for the passed buffer according to the CCITT CCITT Standard Polynomial.
	 *
	 * @param buffer is the buffer over which the CRC8 is computed
	 * @param size specifies the size of the buffer
	 * @param offset specifies the offset from the start of the buffer
	 * @param crc specifies the initial CRC value
	 * @return the computed CRC8 value
	 */
	public static native int CRC8(byte[] buffer, int size, int offset, int crc);

	/**
	 * Generate a CRC16 for the passed buffer according to the CCITT CCITT Standard Polynomial.
	 *
	 * @param buffer is the buffer over which the CRC16 is computed
	 * @param size specifies the size of the buffer
	 * @param offset specifies the offset from the start of the buffer
	 * @param crc specifies the initial CRC value
	 * @return the computed CRC16 value
	 */
	public static native int CRC16(byte[] buffer, int size, int offset, int crc);

	/**
	 * Generate a CRC32 for the passed buffer according to the CCITT CCITT Standard Polynomial.
	 *
	 * @param buffer is the buffer over which the CRC32 is computed
	 * @param size specifies the size of the buffer
	 * @param offset specifies the offset from the start of the buffer
	 * @param crc specifies the initial CRC value
	 * @return the computed CRC32 value
	 */
	public static native int CRC32(byte[] buffer, int size, int offset, int crc);

	// Embedded task functions

	/**
	 * Returns the IDs for the current tasks.
	 *
	 * @return the array of task IDs
	 * @eapi
	 */
	public static int[] getTaskTableIDs()
	{
		// Alias kept under the task name; same result as getProcessIDs.
		return(getProcessIDs());
	}

	public static native int[] getProcessIDs();

	/**
	 * Returns information about all processes.
	 *
	 * @return table of all running embedded tasks
	 * @eapi
	 */
	public static String[] getTaskTable()
	{
		// Alias kept under the task name; same result as getProcessTable.
		return(getProcessTable());
	}

	public static native String[] getProcessTable();

	/**
	 * Gets name of task whose pid is specified
	 *
	 * @param pid the ID of the task
	 * @return the name of the task
	 * @eapi
	 */
	public static native String getProcessName(int pid);

	/**
	 * Gets id of current task.
	 *
	 * @return ID of the current task
	 * @eapi
	 */
	public static native int getProcessID();


	/**
	 * Returns the configured time zone as a string.
	 */
	public static native String getTimeZone();

	/**
	 * Terminates specified task by notifying it and forcing it to
	 * release all of its resources and exit.
	 *
	 * @param tid specifies which task to kill
	 * @eapi
	 */
	public static void killTask(int tid)
	{
      // Same as killProcess; the task and process IDs are one numbering.
      killProcess(tid);
	}

	/**
	 * Terminates specified task by notifying it and forcing it to
	 * release all of its resources and exit.
	 *
	 * @param tid specifies which task to kill
	 * @param now not used
	 * @eapi
	 */
	public static void killTask(int tid, boolean now)
	{
		// The now flag is ignored; both overloads behave the same.
		killProcess(tid);
	}

	public static native void killProcess(int pid);

	/**
	 * Returns a boolean indicating whether a process is running.
	 *
	 * @param tid specifies which task to query
	 * @return true if the task is running, false otherwise
	 * @eapi
	 */
	public static boolean isTaskRunning(int tid)
	{
		// Alias for isProcessRunning.
		return(isProcessRunning(tid));
	}


	public static native boolean isProcessRunning(int pid);

	/**
	 * Turns the status LED on or off on the base module.  This interface can be used
	 * to program the LED for notifying users, indicators, etc.  The state of the LED
	 * is modified by the interface and can be altered by subsequent calls to the
	 * interfaces.
	 */
	public static native void flashStatusLED();

	/**
	 * Turns the status LED on and off on the base module in pulse fashion based
	 * on the on time and off time parameters.  The interface returns immediately
	 * usually except in the case where the LED is already busy pulsing.
	 *
	 * @param onTime in ms for the LED to be on
	 * @param offTime in ms for the LED to be off
	 * @param interval the pulse interval in ms
	 */
	public static native void pulseStatusLED(int onTime, int offTime, int interval);

	/**
	 * The morse version of the pulseStatusLED() interface.  It takes a string
	 * and encodes the using morse code.  This is useful for error codes, etc.
	 *
	 * @param message the message to encode using morse code
	 * @param interval the pulse interval in ms
	 */
	public static native void morseStatusLED(String message, int interval);

   /**
    * True while the status LED is running a pulse or morse pattern; pulseStatusLED may not return
    * at once in that state.
    */
   public static native boolean isbusyStatusLED();
}
