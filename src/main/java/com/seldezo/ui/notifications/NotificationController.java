/*
 * Wraps one BaseNotification as an ongoing notification that does not auto-cancel and whose tap
 * sends the host's main intent. show() registers the controller as the notification's image
 * attacher before posting, and hide() removes it after cancelling.
 */
package com.seldezo.ui.notifications;

import android.app.Notification;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;

/**
 * NotificationController owns a notification and controls how it is shown, updated and hidden
 */
public abstract class NotificationController implements NotificationImageAttacher {

	private final NotificationEnvironment host;
	private final BaseNotification notification;
	protected boolean shownFlag;
	public NotificationController(NotificationEnvironment host, int id, String channelId) {
		this.host = host;
		notification = BaseNotification.create(host.getContext(), id, channelId);
		notification.setOngoing2(true).
			setAutoCancel2(false).
			setContentIntent2(host.getMainIntent());
		notification.number = 0;
	}

	public boolean canUpdate() {
		// Each of the three types shown returns true, ChannelNotification by inheriting from
		// ColorNotification.
		return notification.isBasic();
	}

	protected NotificationEnvironment getHost() {
		return host;
	}
	public int getId() {
		return notification.getId();
	}

	public void hide() {
		notification.hide();
		notification.setListener(null);
	}
	public Notification getNotification() {
		// Returns null when the notification is not shown or when the update is deferred.
		return notification.update();
	}

	protected void setColor(@ColorInt int color) {
		notification.setColor2(color);
	}

	protected void setSmallIcon(@DrawableRes int id) {
		notification.smallIcon = id;
	}

	public void setShown(boolean value) {
		this.shownFlag = value;
	}

	public Notification show() {
		notification.setListener(this);
		return notification.show();
	}
}
