/*
 * Builds an Android notification from fields set through chained setters and posts it under a
 * fixed id, holding an image node while it is shown. show() marks it shown and posts at once.
 * update() reposts only while shown, and it defers calls that come within 500 ms of the last post
 * onto a main-thread handler. hide() cancels the post and any deferred update, then calls
 * getFirstChild() on the held nodes. Each post runs applyExtras() and then populate(), which
 * subclasses override, then gives the builder and held nodes to a weakly held attacher before
 * building.
 */
package com.seldezo.ui.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.ColorInt;
import androidx.core.app.NotificationCompat;

import com.seldezo.core.cache.DrawableSource;
import com.seldezo.core.cache.IconNode;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Superclass for notifications. Builds and posts the notification and holds the images it uses
 * while it is shown.
 * See {@link #isBasic()} and {@link #create(Context, int, String)} for the java entry point.
 */

public abstract class BaseNotification {
	private final Context context;
	private final Handler handler;
	protected int number;
	private final int id;
	/**
	 * Held weakly, so this notification does not keep the attacher alive; once it is collected,
	 * posts skip cancel() and attachImages().
	 */
	private WeakReference<NotificationImageAttacher> listener;
	/**
	 * Image nodes held by the posted notification; buildAndPost and hide call getFirstChild() on
	 * each one before clearing the list.
	 */
	private final List<IconNode> lines = new ArrayList<>();
	private long lastShownAt;
	private IconNode image;
	/**
	 * Deferred update waiting on the handler; while it is non-null, further update() calls return
	 * null until it runs or hide() removes it.
	 */
	private Runnable pendingUpdate;
	private boolean shown;
	/**
	 * Shared counter for instances created with an id below 1; the first such instance gets 1000
	 * and the next gets 1001.
	 */
	private static int DEFAULT_ID = 999;
	protected boolean inbox;
	protected int lightsOn;
	protected int lightsOff;
	protected int lightsArgb;
	protected int smallIcon;
	protected int color;
	private boolean autoCancel;
	private boolean ongoing;
	protected List<NotificationCompat.Action> actions = new ArrayList<>();
	private PendingIntent contentIntent;
	private PendingIntent deleteIntent;
	protected long when;
	protected CharSequence ticker;
	protected List<CharSequence> title;
	protected CharSequence text;
	protected CharSequence summaryText;
	protected CharSequence titleText;

	protected BaseNotification(Context context, int id) {
		if (id < 1) {
			// Ids below 1 take the next value of the shared counter.
			id = ++DEFAULT_ID;
		}
		this.id = id;
		// Keeps the application context, not the context passed in.
		this.context = context.getApplicationContext();
		// Deferred updates run on the main thread whatever thread calls update().
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Creates notification of actual type specified by current Android's API level.
	 */

	public static BaseNotification create(Context context, int id, String channelId) {
		// For example, API 23 is below 26 but at least 21, so it gets a ColorNotification.
		int v = Build.VERSION.SDK_INT;
		if (v >= Build.VERSION_CODES.O) {
			return new ChannelNotification(context, id, channelId);
		}

		if (v >= Build.VERSION_CODES.LOLLIPOP) {
			return new ColorNotification(context, id);
		}

		return new BasicNotification(context, id);
	}

	public abstract boolean isBasic();

	public abstract boolean isPersistent();

	public boolean isShowable() {
		return true;
	}

	public BaseNotification setTicker2(CharSequence value) {
		ticker = value;
		return this;
	}

	public BaseNotification setWhen2(long value) {
		when = value;
		return this;
	}

	protected void applyLights(NotificationCompat.Builder builder) {
		builder.setLights(lightsOn, lightsOff, lightsArgb);
	}

	public void applyExtras(NotificationCompat.Builder builder) {
		/* does nothing */
	}

	/* Marks the notification as shown and posts it */
	public Notification show() {
		// Set before posting so that later update() calls are accepted and hide() will cancel this
		// post.
		shown = true;
		return buildAndPost();
	}

	protected void populate(NotificationCompat.Builder builder) {
		// ChannelNotification returns false here when its channel lookup found nothing, which
		// leaves the builder with only what applyExtras set.
		if (!isShowable()) {
			return;
		}

		applyLights(builder);

		// text & title
		if (title != null && !title.isEmpty()) {
			// The last line is the collapsed text; with a single line it is overwritten below by
			// that same line.
			builder.setContentText(title.get(title.size() - 1));
			// One line shows as big text and several show as inbox lines; for example, three lines
			// give an inbox of three with the third as the collapsed text.
			if (title.size() == 1) {
				// set big text
				NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
				CharSequence text = title.get(0);
				style.bigText(text);
				style.setBigContentTitle(ImageUtils.emptyToNull(titleText));
				if (!ImageUtils.isEmpty(summaryText)) {
					style.setSummaryText(summaryText);
				}
				builder.setContentText(text);
				builder.setStyle(style);
			} else {
				// set lines
				final NotificationCompat.InboxStyle ink = new NotificationCompat.InboxStyle();
				for (CharSequence item : title) {
					ink.addLine(item);
				}
				ink.setBigContentTitle(ImageUtils.emptyToNull(titleText));
				if (!ImageUtils.isEmpty(summaryText)) {
					ink.setSummaryText(summaryText);
				}
				builder.setStyle(ink);
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && inbox) {
			final NotificationCompat.InboxStyle ink = new NotificationCompat.InboxStyle();
			ink.addLine(text);
			builder.setStyle(ink);
		} else {
			builder.setContentText(text);
		}
		// Alerting only once means reposts under the same id, including those from update(), do
		// not alert again.
		builder.
			setOnlyAlertOnce(true).
			setAutoCancel(autoCancel).
			setOngoing(ongoing).
			setSmallIcon(smallIcon).
			setTicker(ticker).
			setContentIntent(contentIntent).
			setDeleteIntent(deleteIntent).
			setNumber(number).
			setWhen(when).
			setColor(color);

		// pass the attached image as the large icon, skipping recycled bitmaps
		Bitmap icon;
		// Only a BitmapDrawable can supply a large icon; any other drawable, a missing node or
		// descriptor, or a recycled bitmap leaves the large icon null.
		IconNode imageNode = image;
		DrawableSource descriptor = imageNode != null ? imageNode.getDescriptor() : null;
		if (descriptor != null) {
			Drawable drawable = descriptor.get();
			if (drawable instanceof BitmapDrawable) {
				icon = ((BitmapDrawable) drawable).getBitmap();
				if (icon != null && icon.isRecycled()) {
					AppGlobals.getCoreSettings().logWarning("(NOTIFICATION) Bad implementation: detected an attempt to use a recycled bitmap");
					icon = null;
				}
			} else {
				icon = null;
			}
		} else {
			icon = null;
		}
		builder.setLargeIcon(icon);

		for (NotificationCompat.Action action : actions) {
			builder.addAction(action);
		}

		// The title is set only when it is non-empty, so an empty title leaves the builder's title
		// unset.
		if (!ImageUtils.isEmpty(titleText)) {
			builder.setContentTitle(titleText);
		}
	}

	protected final Context getContext() {
		return context;
	}

	public int getId() {
		return id;
	}

	protected final NotificationManager getManager() {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Cancels existing notification with the id
	 */

	public void hide() {
		// Hiding a notification that is not shown only logs; nothing is cancelled or released.
		if (!shown) {
			AppGlobals.getCoreSettings().logInfo("(NOTIFICATION) Attempted to hide a notification which was not shown");
			return;
		}

		shown = false;

		// Removing the deferred update keeps it from reposting after the cancel.
		final Runnable local = pendingUpdate;
		if (local != null) {
			handler.removeCallbacks(local);
			pendingUpdate = null;
		}

		// A failure from the manager is only logged, so the nodes below still get their
		// getFirstChild() calls.
		try {
			getManager().cancel(id);
		} catch (Throwable ex) {
			AppGlobals.getCoreSettings().logError("(NOTIFICATION) Failed to hide notification", ex);
		}

		final IconNode temp = image;
		if (temp != null) {
			// Balances the getParent() calls made when this node was set as the image and when it
			// was posted.
			temp.getFirstChild();
			image = null;
		}

		for (IconNode item : lines) {
			item.getFirstChild();
		}

		lines.clear();
	}

	/* Updates the notification created with {@link #show()}. */

	public Notification update() {
		// Returns null when the notification is not shown or an update is already deferred, so
		// callers get a Notification only from an immediate post.
		if (!shown) {
			return null;
		}

		if (pendingUpdate != null) {
			return null;
		}

		final long elapsedTime = SystemClock.elapsedRealtime() - lastShownAt;
		// Example: after a post at 0 ms, an update at 100 ms is retried at 300 ms. That is still
		// under 500, so it is retried at 500 ms and then posted.
		if (elapsedTime < 500) {
			// updates less than 500 ms apart are deferred
			pendingUpdate = new Runnable() {
				@Override
				public void run() {
					// Cleared first so the nested update() is not rejected as already pending.
					pendingUpdate = null;
					if (shown) {
						update();
					}
				}
			};

			handler.postDelayed(pendingUpdate, 200);
			return null;
		}

		return buildAndPost();
	}

	/**
	 * Keeps the given list itself, and populate adds its actions on every post.
	 */
	public BaseNotification setActions(List<NotificationCompat.Action> value) {
		actions = value;
		return this;
	}

	public BaseNotification setInbox(boolean value) {
		inbox = value;
		return this;
	}

	public BaseNotification setAutoCancel2(boolean value) {
		autoCancel = value;
		return this;
	}

	public BaseNotification setColor2(@ColorInt int value) {
		color = value;
		return this;
	}

	public BaseNotification setContentIntent2(PendingIntent value) {
		contentIntent = value;
		return this;
	}

	public BaseNotification setText(CharSequence value) {
		text = value;
		return this;
	}

	public BaseNotification setTitle(CharSequence value) {
		titleText = value;
		return this;
	}

	public BaseNotification setDeleteIntent2(PendingIntent value) {
		deleteIntent = value;
		return this;
	}

	public void setListener(NotificationImageAttacher rhs) {
		// Null clears the attacher; otherwise the attacher is referenced weakly.
		listener = rhs != null ? new WeakReference<>(rhs) : null;
	}

	public BaseNotification setImage(IconNode value) {
		// The old image gets getFirstChild() and the new one gets getParent(), so replacing or
		// clearing the image keeps these calls in pairs.
		if (image != null) {
			image.getFirstChild();
		}

		image = value;
		value = image;
		if (value != null) {
			value.getParent();
		}

		return this;
	}

	/**
	 * These lines, not setText, drive the big-text or inbox layout in populate.
	 */
	public BaseNotification setLines(List<CharSequence> value) {
		title = value;
		return this;
	}

	public BaseNotification setOngoing2(boolean value) {
		ongoing = value;
		return this;
	}

	public BaseNotification setSmallIcon2(int value) {
		smallIcon = value;
		return this;
	}

	private Notification buildAndPost() {
		// Recording the time first makes this post the start of update()'s 500 ms window.
		lastShownAt = SystemClock.elapsedRealtime();

		final NotificationImageAttacher attacher = listener != null ? listener.get() : null;
		if (attacher != null) {
			// The attacher's cancel() runs before each build, ahead of attachImages for the new
			// builder.
			attacher.cancel();
		}

		// release the images held by the previous notification
		for (IconNode icon : lines) {
			// Nodes from the previous post get getFirstChild() before the list is refilled.
			icon.getFirstChild();
		}

		lines.clear();

		List<IconNode> trash = new ArrayList<>();

		IconNode temp = image;
		if (temp != null) {
			// The current image gets getParent() and is added to lines, which is balanced by
			// getFirstChild() on the next post or in hide().
			temp.getParent();
			lines.add(image);
		}

		// The empty channel id is replaced by ChannelNotification's applyExtras when its channel
		// exists.
		final NotificationCompat.Builder n = new NotificationCompat.Builder(context.getApplicationContext(), "");
		// applyExtras must run before populate, because ChannelNotification's isShowable depends
		// on the channel that applyExtras looks up.
		applyExtras(n);
		populate(n);
		if (attacher != null) {
			attacher.attachImages(n, lines);
		}

		// build
		Notification icon = null;
		// A build failure is logged and yields null, in which case nothing is posted and null is
		// returned.
		try {
			icon = n.build();
		} catch (Throwable ex) {
			AppGlobals.getCoreSettings().logError("(NOTIFICATION) Failed to build a notification", ex);
		}

		if (icon != null) {
			try {
				getManager().notify(id, icon);
			} catch (Throwable ex) {
				AppGlobals.getCoreSettings().logError("(NOTIFICATION) Bad implementation: update failed", ex);
			}
		}

		return icon;
	}
}
