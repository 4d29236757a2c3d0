/*
 * Tracks an on/off flag under the object's monitor, starting the shared TimerManager only on an
 * off-to-on change and stopping it only on an on-to-off change.
 */
package com.seldezo.ui;

import com.seldezo.platform.TimerManager;

class ActiveFlag {
	private boolean active;	
	 
	public synchronized boolean isActive() {
		return active;
	}

	public void activate() {
		boolean r = false;
		synchronized (this) {
			if (!active) {
				active = true;
				r = true;
			}
		}
		// The timer call is made outside the lock, and a repeated activate does nothing.
		if (r) {
			TimerManager.getInstance().start();
		}
	}

	public void deactivate() {
		boolean r = false;
		synchronized (this) {
			if (active) {
				active = false;
				r = true;
			}
		}
		if (r) {
			TimerManager.getInstance().stop();
		}
	}
}
