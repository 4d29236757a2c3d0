package com.seldezo.ui;

/**
 * Runs on the UI thread after sending invitations failed: the progress shown since the send
 * started is closed.
 */
final class InviteErrorRunnable implements Runnable {

	private final AddUserLookupListener listener;

	InviteErrorRunnable(AddUserLookupListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.activity.dismissDialogs();
	}
}
