/*
 * Single stateless click handler that reads a ChatItem from the clicked view's tag. It opens that
 * item's location for its target through MainActivity.
 */
package com.seldezo.ui;

import android.app.Activity;
import android.view.View;

import app.chat.item.ChatItem;

public final class TagClickListener implements View.OnClickListener {
	private TagClickListener() {
	}

	public static final TagClickListener INSTANCE = new TagClickListener();

	@Override
	public final void onClick(View view) {
		Object tagValue = view.getTag();
		// The tag must be a ChatItem or null. A null tag is ignored.
		ChatItem item = (ChatItem)tagValue;
		if (item == null) {
			return;
		}
		// If no activity is found for the view, the click does nothing.
		Activity act = ListViews.getActivity(view);
		if (act != null) {
			MainActivity.openLocationForContact(act, item, item.getTarget());
		}
	}
}
