/*
 * Exposes one lazily created Runtime whose methods forward to System or to the platform's free-RAM
 * query and pass streams through unchanged. The two tracing switches reject every call with a
 * RuntimeException.
 */
package java.lang;

import com.dallelor.system.JANOS;

import java.io.InputStream;
import java.io.OutputStream;

public class Runtime
{
	private Runtime() {}
	
	/**
	 * Set by the first getRuntime call and returned by every later call.
	 */
	private static Runtime currentRuntime;

	public void exit(int status) { System.exit(status);}
	public long freeMemory() { return JANOS.getFreeRAM();}
	public void gc() { System.gc();}
	/**
	 * Streams are returned as given, with no localizing wrapper.
	 */
	public InputStream getLocalizedInputStream(InputStream in) { return in;}
	public OutputStream getLocalizedOutputStream(OutputStream out) { return out;}
	public static Runtime getRuntime()
	{
		if (currentRuntime == null) currentRuntime = new Runtime();
		return currentRuntime;
	}
	public void runFinalization() { System.runFinalization();}
	public static void runFinalizersOnExit(boolean value) { System.runFinalizersOnExit(value);}
	public long totalMemory() { return JANOS.getFreeRAM();}
	public void traceInstructions(boolean on) { throw new RuntimeException("traceInstructions(Z) not supported.");}
	public void traceMethodCalls(boolean on) { throw new RuntimeException("traceMethodCalls(Z) not supported.");}

}
