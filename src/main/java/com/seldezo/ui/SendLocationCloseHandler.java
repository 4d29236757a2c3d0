package com.seldezo.ui;

class SendLocationCloseHandler extends BaseDialog {
	SendLocationCloseHandler(SendLocationActivity activity,
			boolean cancellable, boolean negative, boolean positive) {
		super(cancellable, negative, positive);
		this.activity = activity;
	}
	
	final SendLocationActivity activity;
	@Override
	public void onCancelled() {
		// The activity finishes when this dialog is cancelled (back); its buttons end it themselves.
		this.activity.finish();
	}
}
