package com.seldezo.ui;

class SendLocationCloseHandler extends BaseDialog {
	SendLocationCloseHandler(SendLocationActivity activity,
			boolean cancellable, boolean negative, boolean positive) {
		super(cancellable, negative, positive);
		this.activity = activity;
	}
	
	final SendLocationActivity activity;
	@Override
	public void onShown() {
		// The activity finishes as soon as this dialog is shown.
		this.activity.finish();
	}
}
