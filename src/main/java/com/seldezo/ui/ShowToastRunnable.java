/*
 * Shows the message on the export task's activity while it has a dialog. Otherwise it uses
 * MainActivity.getCurrent(), and drops the message when that is null.
 */
package com.seldezo.ui;

public final class ShowToastRunnable implements Runnable {
	@Override
	public final void run() {
		if (host.activity.hasDialog()) {
			host.activity.showToast(message);
		}
		else {
			SeldezoActivityBase activity = MainActivity.getCurrent();
			if (activity != null) {
				activity.showToast(message);
			}
		}
	}

	public ShowToastRunnable(QRCodeExportTask host, String message) {
		this.host = host;
		this.message = message;
	}

	public final QRCodeExportTask host;
	public final String message;
}
