package com.seldezo.ui;

import android.view.View;

/**
 * Shows a view in place of the contact details view: the details view is hidden and the view takes
 * its height until release.
 */
public final class ContactDetailsHelper implements View.OnLayoutChangeListener {

	private final View view;
	private final View detailsView;

	private ContactDetailsHelper(View view, View detailsView) {
		this.view = view;
		this.detailsView = detailsView;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		view.setMinimumHeight(bottom - top);
	}

	/**
	 * Stops following the details view's height. The caller shows the details view again.
	 */
	public void release() {
		detailsView.removeOnLayoutChangeListener(this);
	}

	public static final class Factory {

		private Factory() {
		}

		public static ContactDetailsHelper create(View view, View detailsView) {
			ContactDetailsHelper helper = new ContactDetailsHelper(view, detailsView);
			view.setMinimumHeight(detailsView.getHeight());
			detailsView.addOnLayoutChangeListener(helper);
			detailsView.setVisibility(View.INVISIBLE);
			return helper;
		}
	}
}
