/*
 * Forwards long clicks on notification list items to the activity's handler. Returning true marks
 * each long click as consumed, so no plain item click follows it.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

public final class NotificationsLongClickListener implements AdapterView.OnItemLongClickListener {
	@Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		activity.onListItemLongClick(parent, view, position, id);
		return true;
	}

	public NotificationsLongClickListener(NotificationsActivity activity) {
		this.activity = activity;
	}

	public final NotificationsActivity activity;
}
