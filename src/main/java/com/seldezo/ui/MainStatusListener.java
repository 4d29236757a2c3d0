/*
 * Dialog whose confirming button follows the client's online state. onCancelled registers an
 * app-wide event listener that, on a fixed set of event types, re-reads client.isOnline() and
 * enables or disables the button; onDismissed removes it and clears the field.
 */
package com.seldezo.ui;

import app.events.Event;

import com.seldezo.client.core.ClientCore;

class MainStatusListener extends BaseDialog {

	/**
	 * Client that is polled for its online state on each matching event.
	 */
	final ClientCore client;
	private ItemActions oListener;

	MainStatusListener(MainActivity owner, boolean mayTap, boolean hasIcon, boolean hasSetup, ClientCore client) {
		super(mayTap, hasIcon, hasSetup);
		this.client = client;
	}
	/**
	 * The dialog's confirming button is usable only while the client is online.
	 */
	void setOnlineState(boolean online) {
		setPositiveEnabled(online);
	}

	@Override
	public void onDismissed() {
		SeldezoBaseApplication.removeListener(oListener);
		oListener = null;
	}

	@Override
	public void onCancelled() {
		// Creating the listener again before a dismissal would overwrite oListener and leave the
		// earlier one registered.
		oListener = new ItemActions() {
			@Override
			public void setData(Event event) {
				final int type = event.getType2();
				// These events only update the positive button; nothing else in the dialog
				// changes.
				if ((type == 0) || (type == 1) || (type == 54) ||
					(type == 21) || (type == 22) || (type == 23) || (type == 24)) {
					MainStatusListener.this.setOnlineState(MainStatusListener.this.client.isOnline());
				}
			}

			@Override
			public void setActive2(boolean flag) {
				// The other callbacks delegate to ItemActionsHelper.
				ItemActionsHelper.setItemFlag(this, flag);
			}

			@Override
			public void setText2(String message) {
				ItemActionsHelper.setItemText(this, message);
			}

			@Override
			public void onShown() {
				ItemActionsHelper.resetItem(this);
			}

			@Override
			public void refresh() {
				ItemActionsHelper.refreshItem(this);
			}

			@Override
			public void close2() {
				ItemActionsHelper.clickItem(this);
			}

			@Override
			public void reset() {
				ItemActionsHelper.selectItem(this);
			}
		};
		SeldezoBaseApplication.addListener(oListener);
	}
}
