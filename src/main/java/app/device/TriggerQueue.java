/*
 * Collects runnables until trigger is called, then hands the whole batch to a new BackgroundTask
 * that runs them in enqueue order.
 */
package app.device;

import java.util.ArrayList;
import java.util.List;

public class TriggerQueue {
    private boolean triggered;

    private List<Runnable> runnables;

    public synchronized void enqueue(Runnable r) {
        if (this.runnables == null) {
            this.runnables = new ArrayList();
        }
        this.runnables.add(r);
    }

    public synchronized boolean isTriggered() {
        return this.triggered;
    }

    public synchronized void cancel(Runnable r) {
        if (r != null) {
            if (this.runnables != null) {
                // Removes the first equal entry; a runnable already taken by trigger cannot be
                // cancelled.
                this.runnables.remove(r);
            }
        }
    }

    public void trigger() {
        final List<Runnable> queued;
        synchronized (this) {
            this.triggered = true;
            queued = this.runnables;
            // The list is detached under the lock, so runnables enqueued afterwards form a new
            // batch that runs only on a later trigger; isTriggered stays true from the first
            // trigger on.
            this.runnables = null;
        }
        if (queued != null) {
            new BackgroundTask("async trigger set") {
                @Override
                protected void doWork() {
                    // An exception from one runnable ends the loop, so the later ones in the batch
                    // do not run.
                    for (Runnable r : queued) {
                        r.run();
                    }
                }
            }.start();
        }
    }
}
