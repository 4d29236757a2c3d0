/*
 * Notification type for API levels below 21; it reports itself as basic and persistent and adds
 * nothing else.
 */
package com.seldezo.ui.notifications;

import android.content.Context;

/**
 * Basic notification, used below API level 21.
 */

public class BasicNotification extends BaseNotification {
	protected BasicNotification(Context context, int id) {
		super(context, id);
	}

	@Override
	public boolean isBasic() {
		return true;
	}

	@Override
	public boolean isPersistent() {
		return true;
	}
}
