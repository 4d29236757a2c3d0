/*
 * Runs upload tasks with at most 10 active at once. enqueue starts a task when a slot is free and
 * queues it otherwise; onJobFinished frees a slot and passes it to the oldest queued task. Each
 * started task needs one matching onJobFinished call, or its slot is never freed and the queue
 * stops once 10 are held.
 */
package app.history;

import java.util.ArrayList;

import app.roster.Contact;

public class TaskQueue {
    protected final Object lock = new Object();
    protected int activeCount = 0;
    protected final ArrayList<UploadTask> pending = new ArrayList<>();
    /**
     * Built lazily by getInstance under double-checked locking; volatile makes the fully built
     * object visible to other threads.
     */
    private static volatile TaskQueue instance = null;

    public void onJobFinished() {
        UploadTask uploadTask = null;
        synchronized(this.lock) {
            // When a queued task takes over the slot, the decrement and increment cancel out, so
            // activeCount stays the same.
            --this.activeCount;

            if(this.pending.size() > 0) {
                ++this.activeCount;
                uploadTask = this.pending.remove(0);
            }
        }

        // start runs outside the lock, so a task that ends at once and calls onJobFinished cannot
        // block on the lock it needs.
        if(uploadTask != null) {
            uploadTask.start();
        }

    }

    public void enqueue(MessageRecord record, String hash, Contact contact, UploadCallback listener) {
        UploadTask uploadTask = null;
        synchronized(this.lock) {
            uploadTask = new UploadTask(record, hash, contact, listener);
            // At most 10 tasks run at once; the rest wait in the queue.
            boolean shouldStart = true;
            if(this.activeCount < 10) {
                ++this.activeCount;
            } else {
                shouldStart = false;
                this.pending.add(uploadTask);
            }

            if(!shouldStart) {
                uploadTask = null;
            }
        }

        if(uploadTask != null) {
            uploadTask.start();
        }

    }

    /**
     * Drops the tasks still waiting for a slot; the running ones finish.
     */
    public void clear() {
        synchronized(this.lock) {
            // activeCount is not changed, because running tasks still free their slots through
            // onJobFinished.
            this.pending.clear();
        }
    }

    public static TaskQueue getInstance() {
        if(instance == null) {
            synchronized(TaskQueue.class) {
                if(instance == null) {
                    instance = new TaskQueue();
                }
            }
        }

        return instance;
    }
}
