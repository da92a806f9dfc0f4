/*
 * Provides the standard input, output and error streams, each bound to a serial stream, along with
 * array copying, the clock, exit, garbage collection and a security manager slot that can be
 * filled once. The streams are created once, when the class is initialized, and are final, so they
 * can never be replaced. Copying goes first to a helper and only falls back to Java code for
 * object arrays.
 */
package java.lang;

import com.dallelor.system.ArrayUtils;

import java.io.InputStream;
import java.io.PrintStream;

public final class System
{
    public static final InputStream in = new com.dallelor.comm.SerialInputStream(1,2);
    public static final PrintStream out = new PrintStream(new com.dallelor.comm.SerialOutputStream(2));
    public static final PrintStream err = new PrintStream(new com.dallelor.comm.SerialOutputStream(3));

    private static SecurityManager security = null;
    private static Object lock = new Object();

    private System()
    {

    }

    /**
     * A return of -1 from ArrayUtils.arraycopy selects the element-wise path below; any other
     * return ends the call with no further work here.
     */
    public static void arraycopy(Object src, int srcIdx, Object dst, int dstIdx, int len) {
        // fall back to an element-wise copy for object arrays
        if (ArrayUtils.arraycopy(src, srcIdx, dst, dstIdx, len)==-1) {
            int srcLim = srcIdx+len;
            try {
                Object srcArray[] = (Object [])src;
                Object dstArray[] = (Object [])dst;
                // Each bound is compared as srcIdx > length-len rather than srcIdx+len > length,
                // so an int overflow cannot slip through: srcIdx = Integer.MAX_VALUE with len 2
                // wraps srcIdx+len negative but still fails srcIdx > length-2.
                if (srcIdx < 0 || dstIdx < 0 || len < 0 || srcIdx > srcArray.length-len || dstIdx > dstArray.length-len)
                    throw new ArrayIndexOutOfBoundsException();

                // An overlapping copy to a higher index in the same array runs backwards.
                if (src == dst && dstIdx > srcIdx) {
                    // Copying indices 0..2 onto 1..3 forward would overwrite index 1 before it is
                    // read; running from the top end reads each element first.
                    for(int i=len-1;i>=0;i--) {
                        dstArray[dstIdx+i] = srcArray[srcIdx+i];
                    }
                    return;
                }
                for(;srcIdx<srcLim;srcIdx++,dstIdx++) {
                    dstArray[dstIdx] = srcArray[srcIdx];
                }
            } catch(ClassCastException e) {
                // An array that is no object array is reported as ArrayStoreException; a null
                // array or a range past an end keeps its own exception, thrown before any copy.
                throw new ArrayStoreException();
            }
        }
    }

    public static native long currentTimeMillis();
    public static void exit(int status)
    {
        system_exit(status);
    }

    public static native void gc();
    public static SecurityManager getSecurityManager()
    {
        return security;
    }

    public static String getenv(String name) {
        throw new Error("not supported");
    }

    public static native int identityHashCode(Object obj);

    public static void	runFinalization() {
    }

    public static void	runFinalizersOnExit(boolean value) {
        throw new SecurityException("runFinalizersOnExit");
    }

    public static void	setIn(InputStream in) {
    }

    public static void setSecurityManager(SecurityManager manager)
    {
        // Once a non-null manager is stored, every later call throws; storing null leaves the slot
        // open for another call.
        if (security != null)
            throw new SecurityException("SecurityManager already set");
        security = manager;
    }

    private static native void system_exit(int i);
}
