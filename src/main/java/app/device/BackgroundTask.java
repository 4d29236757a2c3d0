/*
 * Runs a subclass's doWork on a new thread named after the task. start launches the thread under
 * the object lock and refuses while the started flag is set. The worker clears running and started
 * itself when doWork returns, so a finished task can be started again without stop. stop sets the
 * shared gate, waits with no timeout for doWork to return, and then drops the thread reference.
 * interrupt, join and isAlive act on whatever thread reference is current and do nothing when
 * there is none.
 */
package app.device;

/**
 * Runs work on a named background thread that can be started, woken and stopped.
 */
public abstract class BackgroundTask {
    private final String name;
    private final Gate wakeSignal = new Gate();
    /**
     * Only start and stop write this, under the lock; it keeps pointing at a finished thread until
     * stop clears it.
     */
    private Thread thread = null;
    private volatile boolean started;
    private volatile boolean running;

    protected abstract void doWork();

    /**
     * Suspends the current thread for the given number of milliseconds.
     * @param ms Suspend duration, in milliseconds; negative values do nothing.
     */
    public static void sleep(long ms)
    {
        if (ms >= 0)
        {
            try
            {
                Thread.sleep(ms);
            }
            catch(InterruptedException ie)
            {
                // ignore
            }
        }
    }

    public BackgroundTask(String name)
    {
        this.name = name;
    }

    public Gate getWakeSignal()
    {
        return wakeSignal;
    }

    public String getName()
    {
        return name;
    }

    public Thread getThread()
    {
        return thread;
    }

    public void interrupt()
    {
        // Copied to a local so that a concurrent stop nulling the field between the check and the
        // call cannot cause a NullPointerException.
        Thread t = thread;
        try
        {
            if (t != null)
                t.interrupt();
        }
        catch (Throwable ex)
        {
        }
    }

    public boolean isAlive()
    {
        Thread t = thread;
        return t != null && t.isAlive();
    }

    public boolean isRunning()
    {
        return running;
    }

    public void join(long millis)
    {
        Thread t;
        synchronized (this)
        {
            t = thread;
        }

        if (t != null)
        {
            if (t.isAlive())
            {
                try
                {
                    t.join(millis);
                }
                catch (InterruptedException ex)
                {
                }
            }
        }
    }

    public boolean start()
    {
        synchronized(this)
        {
            if (started)
                return false;
            started = true;
            running = true;
            wakeSignal.clearSync();
            BackgroundTask self = this;
            thread = new Thread(
                () ->
                {
                    self.doWork();
                    running = false;
                    started = false;
                },
                name);
            thread.start();
        }
        return true;
    }

    public void stop()
    {
        synchronized(this)
        {
            if (thread == null)
                return;
            wakeSignal.setAndSignal();
            try
            {
                // Joins while still holding the lock, so stop blocks until doWork returns, and
                // every other synchronized call waits too.
                thread.join();
            }
            catch(InterruptedException ie)
            {
                // ignore
            }
            thread = null;
            started = false;
            running = false;
        }
    }

    public void wake()
    {
        wakeSignal.setAndSignal();
    }
}
