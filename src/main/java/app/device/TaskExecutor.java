/*
 * Runs tasks now or after a delay; post and postDelayed forward to submit and submitDelayed, so
 * implementers supply only those two.
 */
package app.device;

public interface TaskExecutor {
    void submit(Runnable task);

    void submitDelayed(Runnable task, int delay);

    default void post(Runnable task) {
        submit(task);
    }

    default void postDelayed(Runnable task, int delay) {
        submitDelayed(task, delay);
    }
}
