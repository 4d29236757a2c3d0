package com.seldezo.ui.notifications;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import androidx.annotation.ColorInt;
import androidx.core.app.NotificationCompat;

/**
 * Notification with an accent color, used from API level 21.
 */

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ColorNotification extends BasicNotification {
	/**
	 * setColor2 stores the color here instead of in the base field. populate applies it after the
	 * base color, so this value wins.
	 */
	protected int color2;

	protected ColorNotification(Context context, int id) {
		super(context, id);
	}

	@Override
	protected void populate(NotificationCompat.Builder builder) {
		super.populate(builder);
		builder.setColor(color2).
			setShowWhen(when != 0); // show the timestamp only when one is set
	}

	@Override
	public BaseNotification setColor2(@ColorInt int color) {
		color2 = color;
		return this;
	}

	@Override
	public boolean isBasic() {
		return true;
	}

	@Override
	public boolean isPersistent() {
		return false;
	}
}
