/*
 * Contract for a stoppable runner that schedules indexed actions with an info string.
 */
package app.session;

public interface TaskRunner
{
    long getDelay();
    boolean isRunning();
    void schedule(long index, Runnable action, String info);
    void stop();
}
