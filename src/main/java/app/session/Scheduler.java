/*
 * Contract for running a task after a delay, exposing the thread used.
 */
package app.session;

public interface Scheduler
{
    Thread getThread();
    void schedule(Runnable task, long delay);
}
