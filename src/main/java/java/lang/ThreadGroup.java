package java.lang;

/**
 * A named set of threads. A thread adds itself to its group when it is constructed and removes
 * itself when it ends, is stopped, or fails to start.
 */
public class ThreadGroup
{
    private String name;
    private int maxPriority = Thread.MAX_PRIORITY;
    /**
     * Starts with room for 4 and doubles when full.
     */
    private Thread threads[] = new Thread[4];
    private int nthreads;

    public ThreadGroup(String name)
    {
        this.name = name;
    }

    public final String getName()
    {
        return name;
    }

    public final int getMaxPriority()
    {
        return maxPriority;
    }

    public int activeCount()
    {
        // Read without the lock, so the count may already be stale.
        return nthreads;
    }

    /**
     * Copies the group's threads into the array, as many as fit, and returns how many were copied.
     */
    public synchronized int enumerate(Thread list[])
    {
        // When list is shorter, the threads beyond its length are not copied.
        int n = (nthreads < list.length) ? nthreads : list.length;
        System.arraycopy(threads, 0, list, 0, n);
        return n;
    }

    synchronized void add(Thread t)
    {
        if (nthreads == threads.length)
        {
            Thread grown[] = new Thread[nthreads * 2];
            System.arraycopy(threads, 0, grown, 0, nthreads);
            threads = grown;
        }
        threads[nthreads++] = t;
    }

    synchronized void remove(Thread t)
    {
        // Does nothing when t is not in the group.
        for (int i = 0; i < nthreads; i++)
        {
            if (threads[i] == t)
            {
                // Later threads move down one to keep their order; with 5 threads and t at index
                // 1, 3 are moved.
                System.arraycopy(threads, i + 1, threads, i, --nthreads - i);
                // Clears the freed slot so the group no longer holds the thread.
                threads[nthreads] = null;
                return;
            }
        }
    }
}
