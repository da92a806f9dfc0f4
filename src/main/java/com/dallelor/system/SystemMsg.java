package com.dallelor.system;

/**
 * SystemMsg represents messages that can be sent between system components.
 */
public class SystemMsg
{
	/**
	 * Set by getMessage from the header and written back by postMessage; not settable outside the
	 * package.
	 */
	protected int owner;
	protected int id;
	protected long time;

	/**
	 * Represents the type of System message.
	 */
   public int type;

   /**
    * Represents and array of bytes which represent the contents of the message.
    */
   public byte[] msg;
}
