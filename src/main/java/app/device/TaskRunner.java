/*
 * Hands a task to the given executor, or runs it at once on the calling thread when there is none;
 * a null task does nothing.
 */
package app.device;

public final class TaskRunner {

    public static void runWith(Runnable r, TaskExecutor handler) {
        if (r != null) {
            if (handler != null) {
                handler.submit(r);
            } else {
                r.run();
            }
        }
    }
}
