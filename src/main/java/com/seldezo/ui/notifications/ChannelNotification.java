/*
 * Posts notifications on API 26 and up through a channel whose id is the package name plus a short
 * id, and creates those channels and groups. applyExtras looks the channel up and caches it; until
 * it is found, isShowable is false and populate adds no content. Lights, sound and vibration come
 * only from the channel settings.
 */
package com.seldezo.ui.notifications;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.seldezo.client.core.LogKt;

/**
 * Notification used from API level 26.
 * <p>
 * Lights, sound and vibration come from the notification channel. When the channel doesn't exist,
 * the notification is not shown.
 */

@TargetApi(Build.VERSION_CODES.O)
public class ChannelNotification extends ColorNotification {
	protected String channelId;
	protected NotificationChannel channel;

	protected ChannelNotification(Context context, int id, String channel) {
		super(context, id);
		channelId = channel;
	}

	@Override
	public void applyExtras(NotificationCompat.Builder builder) {
		if (channel == null) {
			// Looked up on each post until it is found, then cached, so a channel created later is
			// picked up on the next post.
			channel = getManager().getNotificationChannel(fullChannelId(getContext(), channelId));
		}
		if (channel != null) {
			builder.setChannelId(channel.getId());
		}
	}

	@Override
	public boolean isShowable() {
		return channel != null;
	}

	protected static String fullChannelId(Context context, String channelId) {
		// For package app.demo and id alerts this gives app.demo.alerts; createChannel and
		// createChannelGroup use the same prefix.
		return context.getPackageName() + "." + channelId;
	}

	/**
	 * Left empty because on this API level lights come from the channel.
	 */
	@Override
	protected void applyLights(NotificationCompat.Builder builder) {
	}

	public static void createChannel(Context context, String id, String title, String groupId, int importance, Uri sound, boolean enableLights, int lightColor, boolean showBadge, boolean vibrate) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String fullId = fullChannelId(context, id);
		NotificationChannel channel = nm != null ? nm.getNotificationChannel(fullId) : null;
		// An existing channel only gets its name updated; importance, lights, vibration, badge,
		// group and sound are set only when the channel is first created.
		if (channel != null) {
			// keep the title of an existing channel up to date
			channel.setName(title);
		} else {
			channel = new NotificationChannel(fullId, title, importance);
			channel.enableLights(enableLights);
			channel.enableVibration(vibrate);
			channel.setShowBadge(showBadge);
			channel.setLightColor(lightColor);
			channel.setGroup(fullChannelId(context, groupId));
			if (sound != null) {
				channel.setSound(sound, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
			}
		}
		try {
			nm.createNotificationChannel(channel);
		} catch (Throwable ex) {
			LogKt.logError("Failed to create a notification channel " + id, ex);
		}

		if (sound != null) {
			// Grants the system UI package read access to the sound URI on every call, whether the
			// channel was new or already existed.
			context.grantUriPermission("com.android.systemui", sound, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
	}

	public static void createChannelGroup(Context context, String id, String title) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Prefixed the same way as the group id passed to createChannel, so the group ids match.
		id = fullChannelId(context, id);
		NotificationChannelGroup g = new NotificationChannelGroup(id, title);
		if (nm != null) {
			nm.createNotificationChannelGroup(g);
		}
	}
}
