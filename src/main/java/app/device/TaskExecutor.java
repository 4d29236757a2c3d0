package app.device;

/**
 * Queues tasks to run now or after a delay.
 */
public interface TaskExecutor {
    void submit(Runnable task);

    void submitDelayed(Runnable task, int delay);
}
