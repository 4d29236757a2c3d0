package com.seldezo.client.core;

import com.seldezo.platform.TaskScheduler;

/**
 * Circular buffer of Runnables guarded by the instance monitor. head is the next entry to take and
 * tail the next free slot; head equal to tail means empty.
 */
public abstract class CommandQueue {
    public abstract void processCommand();

	/**
	 * Each buffered entry triggers one processCommand call before its slot is cleared. The queue
	 * then resets to empty.
	 */
	public void clear() {
		synchronized (this) {
			if (this.head < this.tail) {
				for(int i = this.head; i < this.tail; ++i) {
                    processCommand();
					this.buffer[i] = null;
				}
			} else if (this.head > this.tail) {
				for(int i = this.head; i < this.buffer.length; ++i) {
                    processCommand();
                    this.buffer[i] = null;
				}

				for(int i = 0; i < this.tail; ++i) {
                    processCommand();
                    this.buffer[i] = null;
				}
			}

			this.head = 0;
			this.tail = 0;
		}
	}

	public Runnable take() {
		synchronized (this) {
			// Blocks until an entry exists. Interrupts are swallowed and the wait continues, and
			// the thread's interrupt status is not restored.
			while (this.head == this.tail) {
				try {
					this.wait();
				} catch (InterruptedException e) {
					// ignore
				}
			}

			Runnable task = this.buffer[this.head];
			this.buffer[this.head] = null;
			++this.head;
			if (this.head >= this.buffer.length) {
				this.head = 0;
			}

			return task;
		}
	}

	public void enqueue(Runnable command) {
		synchronized (this) {
            TaskScheduler.getInstance().setStatus("command");
			this.buffer[this.tail] = command;
			++this.tail;
			if (this.tail >= this.buffer.length) {
				this.tail = 0;
			}

			// Buffer is full: grow it and move the entries from head onwards to the end
			if (this.tail == this.head) {
				// Example with 64 slots, where tail wrapped onto head at 10. Slots 0 to 9 stay in
				// place, slots 10 to 63 move to 74 to 127, head becomes 74 and tail stays 10.
				Runnable[] data = new Runnable[this.buffer.length + 64];

				int i;
				for(i = 0; i < this.tail; ++i) {
					data[i] = this.buffer[i];
				}

				for(i = this.head; i < this.buffer.length; ++i) {
					data[i + 64] = this.buffer[i];
				}

				this.head += 64;
				this.buffer = data;
			}

			this.notifyAll();
		}
	}

	private volatile int head = 0;
	private volatile int tail = 0;
	private Runnable[] buffer = new Runnable[64];
}
