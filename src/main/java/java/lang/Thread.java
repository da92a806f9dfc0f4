/*
 * Models a thread whose creation, start, priority, interruption, suspension, sleep and stopping
 * are carried out by native methods. The public constructors take the creating thread's group,
 * daemon flag and priority when none is given, and add the new thread to its group at once. start
 * asks native code to create the thread and then starts it. run executes the target and afterwards
 * removes the thread from its group, marks it dead and wakes any thread waiting in join. The alive
 * field moves from UNBORN to ALIVE in start and to DEAD in run, and most operations first check
 * it.
 */
package java.lang;

public class Thread
implements Runnable
{

    public static final int MIN_PRIORITY = 1;
    public static final int NORM_PRIORITY = 5;
    public static final int MAX_PRIORITY = 10;
    /**
     * Set while run is executing; a call to run made during that time clears it and returns at
     * once.
     */
    boolean runOnce;
    private static final int UNBORN = 0;
    private static final int ALIVE = 1;
    private static final int DEAD = 2;
    /**
     * One instance, created on first use and shared by every thread, is handed to the native code
     * on every interrupt.
     */
    private static InterruptedException interruptedException;
    private char name[];
    private int priority;
    private boolean daemon = false;
    private boolean stillborn = false;
    private int alive = UNBORN;
    private Runnable target;
    private ThreadGroup group;
    private ThreadDeath threadDeath;
    // used to generate the default thread name
    private static int threadInitNumber;

    public Thread()
    {
        // The counter starts at zero and is read before it is incremented, so the first thread
        // built without a name is called "Thread-0".
        this(null, null, (new StringBuffer()).append("Thread-").append(nextThreadNum()).toString());
    }

    public Thread(Runnable target)
    {
        this(null, target, (new StringBuffer()).append("Thread-").append(nextThreadNum()).toString());
    }

    public Thread(Runnable target, String name)
    {
        this(null, target, name);
    }

    public Thread(String name)
    {
        this(null, null, name);
    }

    /**
     * Unlike the public constructors, this reads nothing from currentThread and marks the thread
     * ALIVE at once, so it never passes through start.
     */
    Thread(ThreadGroup threadGroup) {
        name = new char[] {'m','a','i','n'};
        this.group = threadGroup;
        this.daemon = false;
        this.priority = NORM_PRIORITY;
        this.alive = ALIVE;
        this.target = null;
        threadGroup.add(this);
    }

    public Thread(ThreadGroup group, Runnable target)
    {
        this(group, target, (new StringBuffer()).append("Thread-").append(nextThreadNum()).toString());
    }

    public Thread(ThreadGroup group, Runnable runnable, String name)
    {
        super();
        // With no runnable, the target is this thread, so run calls this.run again; the runOnce
        // check there ends that nested call immediately.
        if (runnable == null)
            runnable = this;
        Thread thread = currentThread();
        if (group == null)
            group = thread.getThreadGroup();
        this.group = group;
        // Daemon status and priority are copied from the thread running this constructor, not from
        // the group.
        daemon = thread.isDaemon();
        priority = thread.getPriority();
        this.name = name.toCharArray();
        target = runnable;
        // The thread joins its group before it is started; start removes it again if native
        // creation fails.
        group.add(this);
    }

    public Thread(ThreadGroup group, String name)
    {
        this(group, null, name);
    }

    public static int activeCount()
    {
        return currentThread().getThreadGroup().activeCount();
    }

    public void checkAccess() {
    }

    private native int createThread(boolean flag, int i);

    public static Thread currentThread()
    {
        return getThread();
    }

    private static native Thread getThread();

    public void destroy()
    {
        throw new NoSuchMethodError("Thread.destroy");
    }

    public static void dumpStack()
    {
        (new Exception("Stack trace - not available")).printStackTrace();
    }

    public static int enumerate(Thread threads[])
    {
        return currentThread().getThreadGroup().enumerate(threads);
    }

    public final String getName()
    {
        return String.valueOf(name);
    }

    public final int getPriority()
    {
        return priority;
    }

    public final ThreadGroup getThreadGroup()
    {
        return group;
    }

    public void interrupt() {
        if (alive!=ALIVE) return;
        if (interruptedException==null)
            interruptedException = new InterruptedException("operation interrupted");
        interruptNotify(interruptedException);
    }

    private native void interruptNotify(Throwable t);

    public static boolean interrupted() {
        // Passing true clears the interrupt flag as it is read, while isInterrupted passes false
        // and leaves the flag set.
        return currentThread().isInterruptedNative(true);
    }

    public final boolean isAlive()
    {
        return alive==ALIVE;
    }

    public final boolean isDaemon()
    {
        return daemon;
    }

    public boolean isInterrupted() {
        if (alive!=ALIVE) return false;
        return isInterruptedNative(false);
    }

    private native boolean isInterruptedNative(boolean reset);

    public final void join()
    throws InterruptedException
    {
        // A zero timeout means waiting with no limit until the thread is no longer alive.
        join(0L,0);
    }

    public final synchronized void join(long millis)
    throws InterruptedException
    {
        join(millis,0);
    }

    public final synchronized void join(long millis, int nanos)
    throws InterruptedException {
        long start = System.currentTimeMillis();
        if (millis < 0L)
            throw new IllegalArgumentException("timeout value is negative");
        if (nanos >= 0 && nanos <= 999999) {
            // Nanoseconds round to the nearest millisecond, but any nonzero amount lifts a zero
            // wait to one: 5 ms with 600000 ns waits 6 ms, 5 ms with 100 ns waits 5, and 0 ms with
            // 1 ns waits 1.
            if (nanos >= 500000 || nanos != 0 && millis == 0L)
                millis++;

            // Incrementing Long.MAX_VALUE wraps to a negative number, which this second check
            // rejects.
            if (millis < 0L)
                throw new IllegalArgumentException("timeout value is negative");
            if (millis == 0L) {
                // wait releases this thread object's monitor, and the notifyAll at the end of run
                // wakes the waiter.
                while (isAlive())  {
                    wait();
                }
            } else {
                long dt = 0;
                while (isAlive()) {
                    // The remaining time is the timeout minus the time already spent: with 100 ms
                    // and a wake-up after 30, it waits 70 more. Once nothing is left it returns,
                    // even if the thread is still alive, and it never calls wait(0), which would
                    // wait without limit.
                    long next = millis-dt;
                    if (next>0) {
                        wait(next);				// param must be long, not 0!
                        dt = System.currentTimeMillis()-start;
                    } else {
                        break;
                    }
                }
            }
            return;
        }//valid int param
        else
            throw new IllegalArgumentException("nanosecond timeout value out of range");
    }
    
    /**
     * Being static and synchronized, two threads created at once never receive the same number.
     */
    private static synchronized int nextThreadNum() {
        return threadInitNumber++;
    }

    public final void resume() {
        if (alive!=ALIVE) return;
        resumeNative();
    }

    private native int resumeNative();

    public void run() {
        if (this.runOnce) {
            this.runOnce =false;
            return;
        }
        this.runOnce =true;
        try {
            if (target != null)
            {
                // apply the stored priority to the running thread
                setPriority(priority);
                target.run();
            }
        } finally {
            // Cleanup runs even if the target throws. A started thread leaves its group and is
            // marked DEAD before joiners are woken, so join's isAlive loop ends; run called on a
            // thread that was never started leaves it startable.
            if (alive == ALIVE) {
                group.remove(this);
                alive = DEAD;
            }
            this.runOnce =false;
            try {
                // notifyAll needs this object's monitor, and any throwable from it is swallowed so
                // that cleanup never throws out of run.
                synchronized(this) {
                    notifyAll();
                }
            } catch (Throwable nex) {
            }
        }
    }

    public final void setDaemon(boolean on)
    {
        // The daemon flag can change only while the thread is not alive, that is, before start or
        // after it has ended.
        if (alive==ALIVE)
            throw new IllegalThreadStateException();
        else
            daemon = on;
    }

    public final void setName(String name)
    {
        this.name =	name.toCharArray();
    }

    public final void setPriority(int newPriority)
    {
        //The check below makes sure a new priority is
        //not attempted to be set on a dead thread.
        if(alive == DEAD)
            return;

        // The requested priority is first checked against the 1-10 range, then capped at the
        // group maximum. For example, 12 throws, and 9 in a group capped at 8 becomes 8.
        if (newPriority<=MAX_PRIORITY &&
                newPriority>=MIN_PRIORITY) {
            if (newPriority>group.getMaxPriority())
                newPriority = group.getMaxPriority();
            priority = newPriority;
            // dont ask the native code to set priority on a yet to be created thread
            if (alive==UNBORN) return;
            // Only an ALIVE thread reaches the native call, because a DEAD thread returned at the
            // top and an UNBORN one returned just above.
            setPriorityNative(newPriority);
        } else {
            throw new IllegalArgumentException("invalid priority");
        }
    }

    private native void setPriorityNative(int i);

    public static void sleep(long millis)
    throws InterruptedException
    {
        sleepThread(millis);
    }

    public static void sleep(long millis, int nanos)
    throws InterruptedException
    {
        if (nanos>=0 && nanos<=999999) {
            // The rounding is the same as in join: 0 ms with 1 ns sleeps 1 ms.
            if (nanos >= 500000 || nanos != 0 && millis == 0L)
                millis++;
            sleep(millis);
        }else
            throw new IllegalArgumentException("nanosecond timeout value out of range");
    }

    public synchronized void start()
    {
        switch (alive) {
        case ALIVE:
            throw new IllegalThreadStateException();
        case UNBORN:
            synchronized(this) {
                // The native creation call receives the daemon flag and priority, and returns 0 on
                // success.
                int result = createThread(daemon, priority);
                if (result != 0) {
                    // On failure the thread leaves its group so the group no longer counts it, and
                    // alive stays UNBORN.
                    group.remove(this);
                }
                switch(result) {
                case 0:
                    // alive is set before startThread, so the new thread already reports isAlive,
                    // and the cleanup in run, which acts only on an ALIVE thread, applies when run
                    // ends.
                    alive = ALIVE;
                    startThread();
                    break;
                case 247:
                    throw new RuntimeException("Thread Create Error, Process Destroy in progress");
                case 248:
                    throw new RuntimeException("Too Many Threads");
                default:
                    throw new RuntimeException("Thread Creation Error");
                }
            }
            break;
        // A DEAD thread cannot be restarted either.
        default:
            throw new IllegalThreadStateException();
        }
    }

    private native int startThread();
    public final void stop()
    {
        // Each thread creates its own ThreadDeath on its first stop and reuses it on every later
        // one.
        if (threadDeath==null)
            threadDeath = new ThreadDeath();
        stop(threadDeath);
    }

    public final synchronized void stop(Throwable obj)
    {
        if(alive!=ALIVE) return;
        // The thread leaves its group before the native stop is requested; a thread that is not
        // alive is left alone.
        group.remove(this);
        thread_stopNative(obj);
    }

    public final void suspend()
    {
        if (alive!=ALIVE) return;
        suspendNative();
    }

    private native int suspendNative();
    private static native void sleepThread(long millis);

    private native void thread_stopNative(Object obj);

    public String toString()
    {
        // The result has the form Thread[name,priority,group]; for example, "worker" at priority 5
        // in group "g" gives "Thread[worker,5,g]", and without a group the last field is empty.
        if (getThreadGroup() != null)
            return (new StringBuffer()).append("Thread[").append(getName()).append(",").append(getPriority()).append(",").append(getThreadGroup().getName()).append("]").toString();
        else
            return (new StringBuffer()).append("Thread[").append(getName()).append(",").append(getPriority()).append(",").append("").append("]").toString();
    }

    public static void yield()
    {
        yieldNative();
    }

    private static native void yieldNative();
}
