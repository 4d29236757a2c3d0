/*
 * Handles broadcasts from notification taps, dismissals and action buttons, choosing one branch by
 * boolean extras checked in a fixed order: fromNotification, toggleStatus, toggleMessage, then
 * openTalkScreen, so the first true flag wins. Each branch calls into the client core to re-show
 * an alert, reopen the app, switch status, start or end a message, or open the talk screen.
 * parseTarget turns the name and channel-user extras into a ChannelRef.
 */
package com.seldezo.ui.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ChannelRef;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.NotificationHandler;
import com.seldezo.client.core.analytics.AppEvent.AppEventFactory;
import com.seldezo.core.ContentKind;
import com.seldezo.platform.AppGlobals;
import com.seldezo.pttbuttons.ButtonSourceType;
import com.seldezo.ui.SeldezoBaseApplication;
import com.seldezo.ui.events.EventBus;
import app.events.Event;
import app.roster.ChannelUser;
import app.roster.Contact;

/**
 * Receives broadcasts sent from notification actions and from dismissed notifications
 * and performs the action described by the intent extras.
 */

public class NotificationIconReceiver extends BroadcastReceiver {
	public static final int DEFAULT_ID = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		AppGlobals.getCoreSettings().logInfo("Received notification broadcast with intent: " + intent);
		if (intent == null) {
			return;
		}

		if (intent.getBooleanExtra("com.seldezo.fromNotification", false)) {
			// With the clear flag, the name, channel flag and account id go to showChannelAlert,
			// with null strings passed as empty, and an event carrying the id extra is posted.
			if (intent.getBooleanExtra("com.seldezo.clear", false)) {
				String contactName = intent.getStringExtra("com.seldezo.name");
				boolean fromChannel = intent.getBooleanExtra("com.seldezo.channel", false);
				String accountId = intent.getStringExtra("com.seldezo.accountId");
				NotificationHandler n = AppGlobals.getNotifier();
				if (n != null) {
					n.showChannelAlert(contactName == null ? "" : contactName, fromChannel, accountId == null ? "" : accountId);
				}
				EventBus.INSTANCE.post(new Event(170, intent.getStringExtra("com.seldezo.id")));
			} else {
				Intent activityIntent = SeldezoBaseApplication.createLaunchIntent();
				// clear activities above the launch activity instead of reordering it to front
				activityIntent.setFlags((activityIntent.getFlags() & (~Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				SeldezoBaseApplication.startActivitySafely(context, activityIntent);

				// and defer passing the notification extras to the launch activity
				SeldezoBaseApplication.getInstance().postDelayedRunnable(new LaunchIntentTask(intent, context), 0L);
			}
		} else if (intent.getBooleanExtra("com.seldezo.toggleStatus", false)) {
			ClientCore c = AppGlobals.getClient();
			if (c != null) {
				int status;
				// The current connection state counts only while signing in or signed in and not
				// signing out; otherwise the status is treated as 0.
				if (!c.isSigningOut() && (c.isSigningIn() || c.isSignedIn())) {
					status = c.getConnectionState();
				} else {
					status = 0;
				}
				// Status 0 only signs in. Otherwise the new status is 2, except that from 2 it
				// becomes 3 when busy status is allowed, or stays 2 with checkMicAudioOnStart set;
				// for example, status 3 gives 2.
				if (status == 0) {
					if (!c.isSignedIn()) {
						c.signIn();
					}
				} else {
					int newStatus = 2;
					boolean checkMicAudioOnStart = false;
					if (status == 2) {
						// toggle
						if (c.canSetBusyStatus()) {
							newStatus = 3;
						} else {
							checkMicAudioOnStart = true;
						}
					}

					c.scheduleUpdate(newStatus, checkMicAudioOnStart);
					Analytics.getInstance().logEvent(AppEventFactory.INSTANCE.statusNotification(newStatus, checkMicAudioOnStart));
					if (!c.isSignedIn()) {
						c.signIn();
					}
				}
			}
		} else if (intent.getBooleanExtra("com.seldezo.toggleMessage", false)) {
			ClientCore c = AppGlobals.getClient();
			if (c == null) {
				return;
			}

			// An outgoing message makes this toggle end it; otherwise a message starts to the
			// target from the extras, and nothing happens when that target is not found.
			if (c.getTalkState().getOutgoingMessage() != null) {
				AppGlobals.getCoreSettings().logInfo("Message end (notification, toggle)");
				c.scheduleMessageEnd();
			} else {
				AppGlobals.getCoreSettings().logInfo("Message begin (notification, toggle)");
				ChannelRef target = parseTarget(intent);
				if (target != null) {
					c.onContactSelected(ButtonSourceType.Notification, null, null, null, target.getContact(), target.getTitle(), target.getChannelUser());
				}
			}
		} else if (intent.getBooleanExtra("com.seldezo.openTalkScreen", false)) {
			ClientCore c = AppGlobals.getClient();
			// Ignored unless the client is signed in or reconnecting.
			if (c == null || (!c.isSignedIn() && !c.isReconnecting())) {
				return;
			}
			ChannelRef target = parseTarget(intent);
			if (target != null) {
				c.selectContactFromSource(target.getContact(), target.getTitle(), target.getChannelUser(), ContentKind.PushNotification);
			}
			// The talk screen opens even when no target was found, and the close-system-dialogs
			// broadcast then dismisses the notification shade.
			AppGlobals.getUiManager().showTalkScreen(true, true);
			context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		}
	}

	private static ChannelRef parseTarget(Intent intent) {
		ClientCore c = AppGlobals.getClient();
		if (c == null) {
			return null;
		}

		String name = intent.getStringExtra("com.seldezo.name");
		// The channel flag chooses a channel or a user lookup by the same name extra; an unknown
		// name yields null.
		Contact contact = intent.getBooleanExtra("com.seldezo.channel", false) ?
			c.getContacts().findChannel(name) :
			c.getContacts().findUser(name);
		if (contact == null) {
			return null;
		}

		String subChannel = intent.getStringExtra("com.seldezo.subchannel");
		// The roles extra defaults to 0 when it is absent.
		ChannelUser channelUser = ChannelUser.Companion.createCounted(
			intent.getStringExtra("com.seldezo.channelUser"),
			null,
			intent.getIntExtra("com.seldezo.channelUserRoles", 0));
		return new ChannelRef(contact, subChannel, channelUser);
	}

}
