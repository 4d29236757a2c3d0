package com.seldezo.client.core;

import app.device.TriggerQueue;

/**
 * Status update response wrapper.
 */
public final class StatusUpdateRunnable implements Runnable {

	public final TriggerQueue listener;
	public final Runnable cancelHandler;
	public final StatusUpdateRequest request;
	public final Runnable onSuccess;
	public final Runnable onFailure;
	
	public StatusUpdateRunnable(TriggerQueue listener, Runnable cancelHandler, StatusUpdateRequest request, Runnable onSuccess, Runnable onFailure) {
		this.listener = listener;
		this.cancelHandler = cancelHandler;
		this.request = request;
		this.onSuccess = onSuccess;
		this.onFailure = onFailure;
	}
	
	@Override
	public void run() {
		if (listener != null) {
			// The cancel hook is removed first, so a trigger firing after completion cannot cancel
			// a finished request.
			listener.cancel(cancelHandler);
		}
		boolean failed = this.request.failed;
		StatusUpdateRequest r = this.request;
		Runnable s = this.onSuccess;
		Runnable f = this.onFailure;
		// Null callbacks are skipped.
		if (!failed) {
			if (s != null) {
				s.run();
			}
		} else {
			LogKt.logWarning(new StringBuilder("Status update failed (")
					.append(r.getError())
					.append(")")
					.toString());
			if (f != null) {
				f.run();
			}
		}
	}
}
