package app.expiry;

import app.device.TaskExecutor;

/**
 * A network task: queued with execute or enqueue, run until it is ready, and then closed,
 * which hands the completion to its executor.
 */
public interface Worker extends Runnable {
	boolean isReady();

	boolean isBusy();

	boolean isCancelled();

	void execute(TaskExecutor executor, Runnable completion);

	void enqueue(Runnable completion);

	void cancel();

	void close();
}
