package com.dallelor.system;

/**
 * Debug is an internal utility class to allow for debugging activities.
 *
 */
public class Debug
{
	/**
	 * Set opcode trace level.
	 *
	 * @param level the opcode trace level
	 */
	public static native void setOpcodeTrace(int level);

	/**
	 * Private so the class is used only through its static methods.
	 */
	private Debug() { }
}
