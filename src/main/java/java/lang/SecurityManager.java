/*
 * Base for security managers in which every check method refuses by throwing SecurityException, so
 * a subclass allows an operation only by overriding that check. The constructor permits creation
 * only while System reports no installed manager. The remaining queries report no check in
 * progress, no context and no class or loader in progress, and return the calling thread's group.
 */
package java.lang;

import java.io.FileDescriptor;
import java.net.InetAddress;

public abstract class SecurityManager
{
	protected SecurityManager()
	{
		// Creating a manager is refused as soon as System already reports one installed.
		if (System.getSecurityManager() != null) throw new SecurityException();
	}

	public void checkAccept(String host, int port) { throw new SecurityException();}
	public void checkAccess(Thread g) { throw new SecurityException();}
	public void checkAccess(ThreadGroup g) { throw new SecurityException();} 
	public void checkAwtEventQueueAccess() { throw new SecurityException();}
	public void checkConnect(String host, int port) { throw new SecurityException();}
	public void checkConnect(String host, int port, Object context) { throw new SecurityException();}
	public void checkCreateClassLoader() { throw new SecurityException();}
	public void checkDelete(String filePath) { throw new SecurityException();} 
	public void checkExec(String path) { throw new SecurityException();}
	public void checkExit(int status) { throw new SecurityException();}
	public void checkLink(String lib) { throw new SecurityException();}
	public void checkListen(int port) { throw new SecurityException();}
	public void checkMemberAccess(Class clazz, int which) { throw new SecurityException();}
	public void checkMulticast(InetAddress address) { throw new SecurityException();}
	public void checkMulticast(InetAddress address, byte ttl) { throw new SecurityException();}
	public void checkPackageAccess(String packageName) { throw new SecurityException();}
	public void checkPackageDefinition(String packageName) { throw new SecurityException();}
	public void checkPrintJobAccess() { throw new SecurityException();}
	public void checkPropertiesAccess() { throw new SecurityException();}
	public void checkPropertyAccess(String property) { throw new SecurityException();}
	public void checkRead(FileDescriptor fd) { throw new SecurityException();}
	public void checkRead(String file) { throw new SecurityException();}
	public void checkRead(String file, Object context) { throw new SecurityException();}
	public void checkSecurityAccess(String target) { throw new SecurityException();}
	public void checkSetFactory() { throw new SecurityException();}
	public void checkSystemClipboardAccess() { throw new SecurityException();}
	/**
	 * Even this boolean check throws rather than returning false, so a subclass must override it
	 * for any window to be allowed.
	 */
	public boolean checkTopLevelWindow(Object window) { throw new SecurityException();}
	public void checkWrite(FileDescriptor fd) { throw new SecurityException();}
	public void checkWrite(String file) { throw new SecurityException();}
	/**
	 * Always reports that no check is in progress.
	 */
	public boolean getInCheck() { return false; }
	public Object getSecurityContext() {return null; }
	/**
	 * Defaults to the group of whichever thread makes the call.
	 */
	public ThreadGroup getThreadGroup()
	{
		return Thread.currentThread().getThreadGroup();
	}
	protected boolean inClass(String name) { return false; }
	protected boolean inClassLoader() { return false;}

}
