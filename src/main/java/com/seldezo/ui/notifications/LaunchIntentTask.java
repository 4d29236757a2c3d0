/*
 * Runnable that starts the app's launch activity carrying every extra of a given intent; the
 * receiver uses it to pass a notification's extras after starting that activity.
 */
package com.seldezo.ui.notifications;

import android.content.Context;
import android.content.Intent;

import com.seldezo.ui.SeldezoBaseApplication;

public final class LaunchIntentTask implements Runnable {
	public final Intent intent;
	public final Context context;

	public LaunchIntentTask(Intent intent, Context context) {
		this.intent = intent;
		this.context = context;
	}

	@Override
	public final void run() {
		/* start the launch activity with the notification's extras */
		final Intent activityIntent = SeldezoBaseApplication.createLaunchIntent();
		activityIntent.putExtras(intent);
		SeldezoBaseApplication.startActivitySafely(context, activityIntent);
	}
}
