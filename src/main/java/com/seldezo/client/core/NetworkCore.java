/*
 * Runs queued BaseConnection tasks on a background worker, with one singleton core each for
 * primary and secondary traffic. Each core guards its task list with taskLock. addTask starts
 * runTasks through TimerManager when the list goes from empty to non-empty, and otherwise wakes
 * the waiting worker. runTasks pumps tasks in passes, removes and closes the ones that report
 * ready, and returns once the list drains. cancelAll snapshots and clears the list under the lock,
 * then cancels and closes each task outside it.
 */
package com.seldezo.client.core;

import app.device.Gate;
import app.session.ObjectArrayList;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.DeviceInfo;
import com.seldezo.platform.TimerManager;

public abstract class NetworkCore {
	
	public static class PrimaryNetworkCore extends NetworkCore {
		private static final PrimaryNetworkCore instance = new PrimaryNetworkCore();

		public static NetworkCore getInstance() {
			return instance;
		}

		@Override
		protected String getName6() {
			return "primary";
		}
	}

	public static class SecondaryNetworkCore extends NetworkCore {
		private static final SecondaryNetworkCore instance = new SecondaryNetworkCore();
		
		public static NetworkCore getInstance() {
			return instance;
		}
		
		@Override
		protected String getName6() {
			return "secondary";
		}
	}
	
	private final ObjectArrayList tasks = new ButtonList();
	private final Gate taskLock = new Gate();
	private boolean primaryPaused;
	private boolean secondaryPaused;

	/**
	 * Walks the list with index cur. After a removal cur is not advanced, because the next task
	 * shifts into that slot. Example: with tasks A and B where A is ready, A is removed at index
	 * 0, and B is then checked at index 0.
	 */
	public static void runTasks(NetworkCore core) {
		while (true) {
			int cur = 0;
			boolean forceContinue = false;
			while (true) {
				BaseConnection c = null;
				boolean remove = false;
				boolean finished = false;
				synchronized (core.taskLock) {
					if (cur < core.tasks.size()) {
						c = (BaseConnection)core.tasks.get(cur);
						// Ready tasks are taken off the list while the lock is held, but closed
						// after it is released, so close never runs under taskLock.
						if (c.isReady()) {
							remove = true;
							core.tasks.remove(cur);
							// When the last task is removed, finished ends this worker after it
							// closes that task.
							if (core.tasks.empty()) {
								TimerManager.getInstance().setUserName("network core " + core.getName6());
								finished = true;
							}
						}
						else {
							cur++;
						}
					}
					else if (cur == 0) {
						// we're here because the queue was empty
						AppGlobals.getCoreSettings().logWarning("Networking thread was started with no work available");
						return;
					}
				}

				if (c == null) {
					// end of a pass over the queue; wait unless a task became ready during it
					if (!forceContinue) {
						// The bounded wait of 100 means tasks still get pumped about that often
						// even when nobody signals the gate.
						core.taskLock.waitFor(100L);
					}
					break;
				}

				if (remove) {
					c.close();
				}
				else {
					try {
						c.pump();
					}
					catch (Throwable err) {
						AppGlobals.getCoreSettings().logException(new StringBuilder("Failed to iterate a network task [")
							.append(c.getClass().getName()).append("]\n")
							.append(DeviceInfo.getStackTrace2()).toString(), err);
					}
					// If pump made the task ready, forceContinue skips the next wait, so the
					// following pass removes it right away.
					if (c.isReady()) {
						forceContinue = true;
					}
				}

				if (finished) {
					return;
				}
			}
		}
	}

	protected abstract String getName6();

	public Gate getTaskLock() {
		return taskLock;
	}
	
	public void addTask(BaseConnection c) {
		synchronized (taskLock) {
			// if list is empty now, we'll start a thread to process items
			boolean ok = tasks.empty();
			
			// add to queue
			tasks.add(c);
			
			// unblock queue
			if (ok) {
				TimerManager.getInstance().setStatus("network core " + getName6());
				TimerManager.getInstance().execute(() -> {
					runTasks(NetworkCore.this);
				}, "run network tasks");
			}
			else {
				try {
					// notifyAll is legal here only because the monitor of taskLock is held. Any
					// exception it throws is ignored.
					taskLock.notifyAll();
				}
				catch (Throwable ignored) {
				}
			}
		}
	}

	public void cancelAll() {
		// Copying into a local list lets cancel and close run without holding taskLock.
		ButtonList list = null;
		synchronized (taskLock) {
			if (!tasks.empty()) {
				list = new ButtonList();
				for (int i = 0; i < tasks.size(); i++) {
					list.add(tasks.get(i));
				}
				tasks.reset();
				TimerManager.getInstance().setUserName("network core " + getName6());
			}
		}
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				BaseConnection bc = (BaseConnection)list.get(i);
				bc.cancel();
				bc.close();
			}
		}
	}

	/**
	 * A true argument pauses the primary side and false pauses the secondary side. Nothing else
	 * checks these flags here.
	 */
	public void pausePrimary(boolean value) {
		if (value) {
			primaryPaused = true;
		}
		else {
			secondaryPaused = true;
		}

	}

	public void resumePrimary(boolean value) {
		if (value) {
			primaryPaused = false;
		}
		else {
			secondaryPaused = false;
		}

		// Only when both sides are unpaused are all queued tasks cancelled and the gate signalled.
		if (!primaryPaused && !secondaryPaused) {
			cancelAll();
			taskLock.signalAll();
		}
	}

}
