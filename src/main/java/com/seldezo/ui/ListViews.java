/*
 * Static helpers for Android views, styled text, system settings screens, screen wake-up and
 * reading text assets. The adapter helpers unwrap header wrappers to reach the item adapter and
 * its contact rows. The file, image and send-location launchers push their callback on a per-kind
 * static stack before starting an activity; if the launch fails they pop it again, and the
 * matching pop methods return the latest callback. The AudioTrack volume and view layer-type
 * lookups use reflection once and cache the result in static fields. releaseView walks a view tree
 * and detaches drawables, listeners, text and adapters.
 */
package com.seldezo.ui;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.Logger;
import com.seldezo.core.AppState;
import com.seldezo.core.AudioUtils;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.cache.IconStyle;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.DeviceInfo;

import app.session.BooleanHolder;
import app.session.ObjectArrayList;
import app.events.Event;
import app.roster.Contact;
import app.chat.item.ChatItem;
import app.chat.item.RetentionIntervals;
import app.device.Clock;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.Stack;

@SuppressLint("InlinedApi")
public class ListViews {
    /**
     * Pending callbacks, one stack per pick kind. Each is created on first push, so the pop
     * methods treat null and empty the same. Pushes and pops pair in last-in, first-out order.
     */
    private static Stack<FilePickCallback> filePickCallbacks;
    private static Stack<ImagePickCallback> imageCallbacks;
    private static Stack<SendLocationCallback> locationCallbacks;
	/**
	 * Cached reflective handle for AudioTrack.setVolume(float). It stays null when the lookup
	 * failed or was never tried.
	 */
	private static Method setVolumeMethod;
	/**
	 * Set after the first lookup attempt, whether or not it succeeded, so a failing lookup is not
	 * repeated on every call.
	 */
	private static boolean setVolumeResolved;
    /**
     * Same one-time lookup cache as for the volume method, used for View.getLayerType.
     */
    private static Method layerTypeMethod;
    private static boolean layerTypeResolved;

    /**
     * Returns null for a null view, and otherwise the item adapter behind the view's adapter.
     */
    public static ItemListAdapter getBaseAdapter(AdapterView view) {
		if (view == null)
			return null;
		return findBaseAdapter(view.getAdapter());
	}

    /**
     * Recursively unwraps HeaderViewListAdapter layers until it reaches an ItemListAdapter. Any
     * other adapter type ends the search with null, as does a null adapter at any depth.
     */
    public static ItemListAdapter findBaseAdapter(Adapter adapter) {
        if (adapter == null)
            return null;
        if (adapter instanceof ItemListAdapter)
            return (ItemListAdapter)adapter;
        if (adapter instanceof HeaderViewListAdapter)
            adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
        else
            return null;
        return findBaseAdapter(adapter);
    }

	/**
	 * The position indexes the unwrapped adapter, so header rows added through the wrapper are not
	 * counted. Items that are not ContactRow instances give null, as does a missing adapter.
	 */
	public static ContactRow getItemAt(AdapterView view, int position) {
		ItemListAdapter adapter = getBaseAdapter(view);
		if (adapter == null)
			return null;
		Object o = adapter.getItem(position);
		if (!(o instanceof ContactRow))
			return null;
		return (ContactRow)o;
	}

	public static Contact getContactAt(AdapterView view, int position) {
		ContactRow row = getItemAt(view, position);
		return (row == null) ? null : row.contact;
	}

	/**
	 * The comparisons are strict and the margin shrinks the box on all four sides. Example: a view
	 * at screen (100,200), 50 wide and 40 high, with margin 5 accepts x in (105,145) and y in
	 * (205,235) only.
	 */
	public static boolean isWithinViewBounds(float x, float y, View view, int margin) {
		int[] l = new int[2];
		view.getLocationOnScreen(l);
		int left = l[0];
		int top = l[1];
		return (x > left + margin) &&
			(x < left + view.getWidth() - margin) &&
			(y > top + margin) &&
			(y < top + view.getHeight() - margin);
	}

    /**
     * Masks out the size bits of screenLayout. Only the large and xlarge size classes count as a
     * tablet.
     */
    public static boolean isTablet() {
        int screenLayoutMask = SeldezoBaseApplication.getInstance().getResources().
            getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return ((screenLayoutMask == Configuration.SCREENLAYOUT_SIZE_LARGE) ||
            (screenLayoutMask == Configuration.SCREENLAYOUT_SIZE_XLARGE));
    }

    /**
     * A missing PowerManager is reported as screen off. API 20 and later use isInteractive, and
     * older levels use the deprecated isScreenOn.
     */
    public static boolean isScreenOff() {
        PowerManager pm = (PowerManager)SeldezoBaseApplication.getInstance().getSystemService(Context.POWER_SERVICE);
        if (pm == null)
            return true;
        if (Build.VERSION.SDK_INT >= 20)
            return !pm.isInteractive();
        return !pm.isScreenOn();
    }

    public static boolean isVisible(View view) {
        return (view != null) && (view.getVisibility() == View.VISIBLE);
    }

    /**
     * Fades the view between visible and hidden over 200 ms with a decelerating curve. The call
     * does nothing when the view is already in the requested state, so repeated calls do not
     * restart the fade.
     */
    public static void animateVisibility(final View view, boolean visible) {
        if (view == null)
            return;
        if ((view.getVisibility() == View.VISIBLE) == visible)
            return;
        ViewPropertyAnimator animator = view.animate();
        if (animator == null)
            return;
        // Sets the start alpha so the fade always runs its full range, from 0 to 1 when showing
        // and from 1 to 0 when hiding.
        view.setAlpha(visible ? 0.0f : 1.0f);
        Animator.AnimatorListener listener;
        if (visible) {
            // The view has to be VISIBLE before a fade-in, or the alpha animation would not be
            // seen. A fade-in has no listener, which also clears a hide listener left on the
            // shared animator.
            view.setVisibility(View.VISIBLE);
            listener = null;
        }
        else {
            // The view becomes INVISIBLE rather than GONE, so it keeps its layout space. The
            // listener runs on both end and cancel, so an interrupted fade-out still hides the
            // view.
            listener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    view.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationStart(Animator animation) {
                }
            };
        }
        animator.alpha(visible ? 1.0f : 0.0f).setInterpolator(new DecelerateInterpolator())
            .setDuration((int) 200.0f).setListener(listener);
    }

    /**
     * Cancels any animation (if any) running on the provided view.
     * @param view A view to cancel animation on.
     */
    public static void cancelViewAnimation(View view) {
        if (view == null)
            return;
        ViewPropertyAnimator animator = view.animate();
        if (animator == null)
            return;
        // cancel() runs first, so a pending hide listener still fires its cancel callback.
        // Clearing the listener and interpolator afterwards stops them from carrying over to the
        // next animation started on this view's shared animator.
        animator.cancel();
        animator.setListener(null);
        animator.setInterpolator(null);
    }

    /**
     * Creates a SpannableStringBuilder from two items of a string builder with user defined scale and color.
     * @param item1 The first item of the builder.
     * @param item2 The second item of the builder.
     * @param separator Item separator string.
     * @param scale Item scale.
     * @param color Item color.
     * @return SpannableStringBuilder with the provided item.
     */
    public static CharSequence buildStyledText(CharSequence item1, CharSequence item2, String separator, float scale, int color) {
        // The span covers the separator and item2 but not item1. The scale span is skipped when
        // the scale is within 0.01 of 1, so 1.005 adds none. The color span is skipped when the
        // alpha byte is zero, so 0x00FF0000 adds none and 0xFFFF0000 adds one.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(item1)
            .append(separator)
            .append(item2);
        final int separatorLength = separator.length();
        if ((scale - 1.0f < -0.01f) || (scale - 1.0f > 0.01f))
            builder.setSpan(new RelativeSizeSpan(scale), item1.length(), item1.length() + separatorLength + item2.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        if ((color & 0xff000000) != 0)
            builder.setSpan(new ForegroundColorSpan(color), item1.length(), item1.length() + separatorLength + item2.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return builder.subSequence(0, builder.length());
    }

    /**
     * Creates a SpannableStringBuilder from two items of a string builder.
     * @param titleView The TextView were title and subtitle will be drawn.
     * @param title The first item of the builder. The title.
     * @param subtitle The second item of the builder. The subtitle.
     * @return SpannableStringBuilder with the provided item.
     */
    public static CharSequence buildTitleSubtitle(TextView titleView, CharSequence title, CharSequence subtitle) {
        // Null parts become empty strings, so the span offsets below stay valid.
        if (title == null) {
            title = "";
        }
        if (subtitle == null) {
            subtitle = "";
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(title).append("\n").append(subtitle);
        final int newLineLength = "\n".length();
        // With a view, the newline and subtitle are drawn at 80% of the view's text size in its
        // colors with alpha 200; a failure leaves the text unstyled. Without a view, a plain 0.8
        // relative size is used instead.
        if (titleView != null) {
            try {
                ColorStateList colorStateList = titleView.getTextColors().withAlpha(200);
                builder.setSpan(new TextAppearanceSpan("", 0, (int) (0.8f * titleView.getTextSize()), colorStateList, colorStateList),
                    title.length(), title.length() + newLineLength + subtitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } catch (Throwable e) {
            }
        }
        else {
            builder.setSpan(new RelativeSizeSpan(0.8f), title.length(), title.length() + newLineLength + subtitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return builder.subSequence(0, builder.length());
    }

    /**
     * Measures the view for its wrap-content size. The layout params built here are WRAP_CONTENT
     * and so never positive, which means each axis is limited to the parent's size when the parent
     * is a laid-out View, and is UNSPECIFIED otherwise.
     */
    public static void measureView(View view) {
        if (view == null)
            return;
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ViewParent parent = view.getParent();
        int w, h;
        if (params.width > 0)
            w = View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY);
        else {
            int pw = 0;
            if (parent instanceof View)
                pw = ((View)parent).getWidth();
            if (pw > 0)
                w = View.MeasureSpec.makeMeasureSpec(pw, View.MeasureSpec.AT_MOST);
            else
                w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        if (params.height > 0)
            h = View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY);
        else {
            int ph = 0;
            if (parent instanceof View)
                ph = ((View)parent).getHeight();
            if (ph > 0)
                h = View.MeasureSpec.makeMeasureSpec(ph, View.MeasureSpec.AT_MOST);
            else
                h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        view.measure(w, h);
    }

	/**
	 * Writes the width and calls setLayoutParams only when the width changes, which avoids a
	 * needless layout request. Nothing happens when the view has no layout params yet.
	 */
	public static void setViewWidth(View view, int width) {
		if (view == null)
			return;
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null)
			return;
		if (params.width != width) {
			params.width = width;
			view.setLayoutParams(params);
		}
	}

	/**
	 * Applies only to children of a LinearLayout, because only their params carry a weight. The
	 * int weight is stored as a float.
	 */
	public static void setLinearWeightAndWidth(View view, int width, int weight) {
		if (view == null)
			return;
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (!(params instanceof LinearLayout.LayoutParams))
			return;
		params.width = width;
		((LinearLayout.LayoutParams)params).weight = weight;
		view.setLayoutParams(params);
	}

    /**
     * A start of 0 means "no time" and gives null. If the elapsed span maps to a retention
     * interval, that interval is formatted as elapsed time. Otherwise the start is shown as a date
     * and time after conversion by Clock.toServerTime.
     */
    public static String formatTimeSpan(long start, long end) {
        if (start == 0) {
            return null;
        }
        long ms = RetentionIntervals.INSTANCE.getRetentionInterval(end - start);
        if (ms > -1) {
            return AppGlobals.getNetworkFactory().formatElapsed(ms);
        }
        start = Clock.toServerTime(start);
        return Clock.formatDate(start) + " " + Clock.formatTime(start);
    }

    /**
     * Appends the view count and an optional signed rating after the name. Example with a default
     * locale using grouping commas: views 1234 and rating -5 give "name 1,234", then a thumb-down
     * icon, then "5" in the red theme color. When both counts are 0, the name comes back
     * unchanged.
     */
    public static CharSequence formatRating(Context context, CharSequence name, int views, int rating) {
        if ((name == null) || ((views == 0) && (rating == 0)))
            return name;
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(name);
        Resources res = SeldezoBaseApplication.getInstance().getResources();
        // The span starts at the space so it covers the space and the view count. Its secondary
        // color follows the light or dark theme setting.
        int labelBegins = builder.length();
        builder.append(" ");
        builder.append(NumberFormat.getInstance().format(views));
        int viewsEnd = builder.length();
        builder.setSpan(
            new TextSizeColorSpan(0.9f,
                res.getColorStateList(AppGlobals.config.getLightTheme().getValue() ? R.color.text_secondary_light : R.color.text_secondary_dark)),
            labelBegins, viewsEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        if (rating != 0) {
            Drawable d = IconHelper.loadDrawable((rating > 0) ? "ic_thumb_up" : "ic_thumb_down", (rating > 0) ? IconStyle.GREEN : IconStyle.RED);
            if (d != null) {
                // A single space stands in for the icon; the image span replaces it. If the icon
                // fails to load, no space is added and the number follows directly.
                builder.append(" ");
                builder.setSpan(new ScaledImageSpan(0.9f, d), viewsEnd, viewsEnd + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            int ratingBegin = builder.length();
            // The rating's sign is shown by the icon and color, so only its magnitude is printed.
            builder.append(NumberFormat.getInstance().format((rating < 0) ? -rating : rating));
            int ratingEnd = builder.length();
            builder.setSpan(new TextSizeColorSpan(0.9f, ListViews.getThemeColor(context, (rating > 0) ? R.attr.iconGreenColor : R.attr.iconRedColor)),
                ratingBegin, ratingEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return builder.subSequence(0, builder.length());
    }

    @SuppressLint("WakelockTimeout")
	public static void unlockScreen(String tag) {
		Logger.info("Unlock the screen");
        PowerManager pm = (PowerManager)SeldezoBaseApplication.getInstance().getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            Logger.error("Can't acquire screen lock (no pm)");
            return;
        }
        try {
            PowerManager.WakeLock l = pm.newWakeLock(
               PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
               PowerManager.ACQUIRE_CAUSES_WAKEUP   |
               PowerManager.ON_AFTER_RELEASE,
               DeviceInfo.getPackageName2() + ":" + tag);
            l.acquire();
            SeldezoBaseApplication.getInstance().postDelayedRunnable(new WakeLockReleaser(l), 50);
        }
        catch (Throwable ex) {
            Logger.error("Can't acquire screen lock");
        }
	}

	/**
	 * On API 21 and later, the reflective setVolume is tried first and the result is cached. If it
	 * is missing or the invocation throws, the same volume is applied to both channels with
	 * setStereoVolume.
	 */
	public static void setTrackVolume(AudioTrack track, float volume) {
		if ((Build.VERSION.SDK_INT >= 21) && (!setVolumeResolved)) {
			try {
				setVolumeMethod = AudioTrack.class.getMethod("setVolume", Float.TYPE);
			}
			catch (Throwable ex) {
			}
			setVolumeResolved = true;
		}
		if (setVolumeMethod != null) {
			try {
				setVolumeMethod.invoke(track, volume);
				return;
			}
			catch (Throwable ex) {
			}
		}
		track.setStereoVolume(volume, volume);
	}

	/**
	 * Builds a maps place link that both names the place by its coordinates and centers the view
	 * there at zoom 15. The doubles go through Java's default string form.
	 */
	public static String buildMapsUrl(double lat, double lon) {
		return "https://www.google.com/maps/place/" + lat + "+" + lon + "/@" + lat + "," + lon + ",15z";
	}

    /** Copies text to the system clipboard.
     * @return true if successful; otherwise false
     */
    public static boolean setClipboardText(String text) {
		try {
            ClipboardManager clipboard = (ClipboardManager)SeldezoBaseApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null)
				return false;
			// A null text is written as an empty string, so the previous clipboard content is
			// replaced in either case.
			clipboard.setText((text != null) ? text : "");
			return true;
		}
		catch (Throwable ex) {
			Logger.error("Can't set clipboard text (" + ex.getClass().getName() + "; " + ex.getMessage() +")");
			return false;
		}
	}

    public static boolean openAppSettings(Activity activity) {
        return openAppSettingsForPackage(activity, activity.getPackageName());
    }

    /**
     * Opens the system app-details screen for the given package. NEW_TASK, NO_HISTORY and
     * EXCLUDE_FROM_RECENTS keep the settings screen out of this app's back stack and out of
     * recents. Returns whether the launch succeeded.
     */
    public static boolean openAppSettingsForPackage(Activity activity, String pkg) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + pkg));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return SeldezoBaseApplication.startActivitySafely(activity, intent);
    }

    @SuppressLint({"BatteryLife"})
    public static void openBatterySettings(Activity activity) {
        Intent intent = new Intent();
        intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        SeldezoBaseApplication.startActivitySafely(activity, intent);
    }

    public static void openOverlaySettings(Activity activity) {
        Intent intent = new Intent();
        intent.setAction("android.settings.action.MANAGE_OVERLAY_PERMISSION");
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        SeldezoBaseApplication.startActivitySafely(activity, intent);
    }

    /**
     * Makes rotations crossfade on API 18 and later. NoSuchFieldError is caught for platforms
     * where the rotationAnimation field does not exist.
     */
    public static void setRotationAnimation(Activity activity) {
		try {
			if (Build.VERSION.SDK_INT >= 18) {
				Window window = activity.getWindow();
				WindowManager.LayoutParams winParams = window.getAttributes();
				winParams.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
				window.setAttributes(winParams);
			}
		}
		catch (NoSuchFieldError ex) {
		}
	}

    /**
     * Pushes the callback, marks its activity busy, then starts SendLocationActivity for the
     * contact's id. If the launch fails, the busy state is cleared and the callback is popped
     * again, so the stack stays balanced. Unlike the pick methods, no failure callback is made.
     */
    public static void sendLocation(Context context, Contact contact, SendLocationCallback callback) {
        if (locationCallbacks == null)
            locationCallbacks = new Stack<SendLocationCallback>();
        locationCallbacks.add(callback);
        SeldezoActivityBase za = null;
        try {
            // If the callback's activity is not a SeldezoActivity, the cast throws and is ignored.
            // In that case no busy state is set or cleared.
            za = (SeldezoActivity)callback.getActivity();
            if (za != null)
                za.setBusy(true);
        }
        catch (Throwable t) {
        }
        Intent intent = new Intent(context, SendLocationActivity.class);
        intent.putExtra("contactId", contact.getId());
        if (SeldezoBaseApplication.startActivitySafely(context, intent)) {
            return;
        }
        if (za != null)
            za.setBusy(false);
        locationCallbacks.pop();
    }

    /**
     * Returns and removes the most recently pushed location callback, or null when none is
     * pending.
     */
    public static SendLocationCallback popLocationCallback() {
        if ((locationCallbacks == null) || (locationCallbacks.isEmpty()))
            return null;
        return locationCallbacks.pop();
    }

	/**
	 * Starts the map picker for a contact with either a history id or, when that is null, the
	 * recent chat item as JSON. The history id wins when both are given. When neither is given, or
	 * the contact is null, nothing is started.
	 */
	public static void pickMap(Context context, Contact contact, String historyId, ChatItem recent, boolean allowDefaultFallback) {
		if (contact == null)
			return;
		Intent intent = new Intent(context, PickMapActivity.class);
		if (historyId != null)
			intent.putExtra("historyId", historyId);
		else if (recent != null)
			intent.putExtra("recent", recent.toJson().toString());
		else
			return;
		intent.putExtra("contact", contact.toJson().toString());
        intent.putExtra("allowDefaultFallback", allowDefaultFallback);
        SeldezoBaseApplication.startActivitySafely(context, intent);
	}

    /**
     * Returns and removes the latest pending file callback, or null when none is pending.
     */
    public static FilePickCallback popFilePickCallback() {
        if ((filePickCallbacks == null) || filePickCallbacks.isEmpty()) {
            return null;
        }
        return filePickCallbacks.pop();
    }

    public enum ImageSource {
        CAMERA,
        EXTERNAL_CAMERA,
        BROWSE,
        ALL_CAMERA,
        ALL_EXTERNAL_CAMERA
    }

    /**
     * A caller without an Activity context needs NEW_TASK to start an activity at all, and
     * MULTIPLE_TASK is added alongside it. If the launch fails, the pushed callback is popped at
     * once and onFailed is called, so the caller always hears back.
     */
    public static void pickFile(Context context, FilePickCallback callback) {
        if (filePickCallbacks == null)
            filePickCallbacks = new Stack<FilePickCallback>();
        filePickCallbacks.add(callback);
        Intent intent = new Intent(context, FilePickActivity.class);
        if (context instanceof Activity) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        if (!SeldezoBaseApplication.startActivitySafely(context, intent)) {
            filePickCallbacks.pop();
            callback.onFailed();
        }
    }

    /**
     * Returns and removes the latest pending image callback, or null when none is pending.
     */
    public static ImagePickCallback popImagePickCallback() {
        if ((imageCallbacks == null) || imageCallbacks.isEmpty()) {
            return null;
        }
        return imageCallbacks.pop();
    }

    /**
     * A null callback is ignored before anything is pushed. As in sendLocation, the callback's
     * activity is marked busy only when it is a SeldezoActivity. On a launch failure the busy
     * state is cleared, the callback is popped and onFailed is called.
     */
    public static void pickImage(Context context, ImagePickCallback callback, String previousKey, boolean profile) {
        if (callback == null) {
            return;
        }
        if (imageCallbacks == null) {
            imageCallbacks = new Stack<ImagePickCallback>();
        }
        imageCallbacks.add(callback);
        SeldezoActivityBase za = null;
        try {
            za = (SeldezoActivity)callback.getActivity();
            if (za != null)
                za.setBusy(true);
        }
        catch (Throwable t) {
        }
        // A fresh generated id goes to the picker as the key for a new camera result. previousKey
        // is passed as the existing result key.
        String cameraResult = Analytics.getIdGenerator().generate();
        Intent intent = new Intent(context, ImagePickActivity.class);
        intent.putExtra("cameraResult", cameraResult);
        intent.putExtra("existingCameraResult", previousKey);
        intent.putExtra("profileMode", profile);
        intent.putExtra("profileOnly", callback.isProfileOnly());
        if (context instanceof Activity) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        if (!SeldezoBaseApplication.startActivitySafely(context, intent)) {
            if (za != null)
                za.setBusy(false);
            imageCallbacks.pop();
            callback.onFailed();
        }
    }

	/**
	 * Stores the flag as a BooleanHolder tag on the dialog's decor view. peekDecorView does not
	 * create a decor, so a dialog whose window has not been built yet is left untagged.
	 */
	public static void tagDialogView(Dialog dialog, boolean on) {
		if (dialog == null)
			return;
		Window window = dialog.getWindow();
		if (window == null)
			return;
		View root = window.peekDecorView();
		if (root == null)
			return;
		BooleanHolder value = new BooleanHolder(on);
		root.setTag(value);
	}

	/**
	 * Resource id 0, a missing Resources object and lookup failures all give 0.
	 */
	public static float getDimension(int id) {
		if (id == 0)
			return 0;
		Resources resources = SeldezoBaseApplication.getInstance().getResources();
		if (resources == null)
			return 0;
		try {
			return resources.getDimension(id);
		}
		catch (Throwable ex) {
			return 0;
		}
	}

	public static boolean isLandscape() {
		Configuration c = SeldezoBaseApplication.getInstance().getResources().getConfiguration();
		if (c == null)
			return false;
		return c.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Returns the drawn image's bounds inside the view as {left, top, width, height}. The size is
	 * the drawable's intrinsic size times the matrix scale, and the image is assumed to be
	 * centered. Example: a 100x50 drawable at scale 2 in a 300x300 view gives {50, 100, 200, 100}.
	 * Returns null when there is no drawable.
	 */
	public static int[] getImageDisplayBounds(ImageView view) {
		if ((view == null) || (view.getDrawable() == null))
			return null;
		int[] r = new int[4];
		float[] v = new float[9];
		view.getImageMatrix().postRotate(0);
		view.getImageMatrix().getValues(v);
		float sx = v[Matrix.MSCALE_X]; 
	    float sy = v[Matrix.MSCALE_Y];
		Drawable d = view.getDrawable();
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight(); 
		int fw = Math.round(dw * sx);
		int fh = Math.round(dh * sy);
		r[2] = fw;
		r[3] = fh;
		int l = (view.getWidth() - fw) / 2;
		int t = (view.getHeight() - fh) / 2;
		r[0] = l;
		r[1] = t;
		return r;
	}

	/**
	 * Searches depth first. Buttons and ImageButtons get the listener, and any other ViewGroup is
	 * searched further, so buttons nested at any depth are reached.
	 */
	public static void setClickListenerOnButtons(ViewGroup container, View.OnClickListener listener) {
		if (container == null)
			return;
		for (int i = 0; i < container.getChildCount(); i++) {
			View view = container.getChildAt(i);
			if ((view instanceof Button) || (view instanceof ImageButton)) {
				view.setOnClickListener(listener);
			}
			else if (view instanceof ViewGroup) {
				setClickListenerOnButtons((ViewGroup)view, listener);
			}
		}
	}

	/**
	 * Any failure reaching the package manager is reported as the feature being absent.
	 */
	public static boolean hasSystemFeature2(String feature) {
		try {
			return SeldezoBaseApplication.getInstance().getPackageManager().hasSystemFeature(feature);
		}
		catch (Throwable ex) {
			return false;
		}
	}

	public static MenuItem findMenuItem(Menu menu, int id) {
		try {
			return menu.findItem(id);
		}
		catch (Throwable ex) {
			return null;
		}
	}

	/**
	 * getParameters can throw on a released or busy camera; this returns null in that case.
	 */
	public static Camera.Parameters getCameraParameters(Camera camera) {
		if (camera == null)
			return null;
		try {
			return camera.getParameters();
		}
		catch (Throwable ex) {
			return null;
		}
	}

	/**
	 * Callback for pickFile. onFailed is called from here when the picker activity cannot be
	 * started.
	 */
	public interface FilePickCallback {
		void onFailed();
		void onFileSelected(Uri data);
		String getType();
        CharSequence getLabel();
	}

	/**
	 * Callback for pickImage. Its activity is put into the busy state during launch, and
	 * isProfileOnly is passed to the picker as an extra.
	 */
	public interface ImagePickCallback {
        Activity getActivity();
        int getMaxImageSize();
        CharSequence getTitle();
        ImageSource getType();
        boolean isProfileOnly();
        boolean isCameraOnly();
        boolean onImagePicked(Bitmap bitmap, boolean retakeAllowed, long captureTime);
        void onImagePicked(int extraItem);
        void showError(CharSequence message);
        void onFailed();
        int getExtraItemCount();
        CharSequence getExtraItemTitle(int index);
        Drawable getExtraItemIcon(int index);
        void attachMenu(MenuDialog menu);
        void detachMenu(MenuDialog menu);
        boolean isAvailable();
        boolean isEnabled();
        boolean acceptsMessage(Event e);
	}

	/**
	 * Callback for sendLocation. Only its activity is used here, to toggle the busy state.
	 */
	public interface SendLocationCallback {
        Activity getActivity();
	}

    @TargetApi(Build.VERSION_CODES.KITKAT)
	public static void hideSystemUi(Activity activity) {
		if (Build.VERSION.SDK_INT < 19)
			return;
		View root = activity.getWindow().peekDecorView();
		if (root == null)
			return;
		root.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

    /**
     * Follows the chain of base contexts from the view's context until it finds an Activity. It
     * returns null once it reaches a context that is not a ContextWrapper.
     */
    public static Activity getActivity(View v) {
        if (v == null)
            return null;
        Context c = v.getContext();
        for (; ((c instanceof ContextWrapper)); c = ((ContextWrapper)c).getBaseContext()) {
            if (c instanceof Activity)
                return (Activity)c;
        }
        return null;
    }

    public static String getTextOrNull(EditText e) {
        if (e == null)
            return null;
        Editable ed = e.getText();
        return (ed != null) ? ed.toString() : null;
    }

    /**
     * Uses the cached reflective getLayerType and reports LAYER_TYPE_NONE when the method is
     * missing or the call fails.
     */
    public static int getLayerType(View v) {
        if (!layerTypeResolved) {
            try {
                layerTypeMethod = View.class.getMethod("getLayerType");
            }
            catch (Throwable t) {
            }
            layerTypeResolved = true;
        }
        if (layerTypeMethod == null)
            return View.LAYER_TYPE_NONE;
        try {
            return (Integer)layerTypeMethod.invoke(v);
        }
        catch (Throwable t) {
            return View.LAYER_TYPE_NONE;
        }
    }

    /**
     * Releases everything under the activity's content frame. It does nothing if the decor view
     * has not been created.
     */
    public static void releaseActivityViews(Activity activity) {
        Window w = activity.getWindow();
        View dv = w.peekDecorView();
        if (dv == null)
            return;
        View c = dv.findViewById(android.R.id.content);
        if (c == null)
            return;
        releaseView(c);
    }

    /**
     * Order matters here: the background and its callback are detached first, and then listeners.
     * AdapterView rejects setOnClickListener, so for it the item-click and context-menu listeners
     * are cleared instead; Spinner is left alone.
     */
    public static void releaseView(View view) {
        if (view == null)
            return;
        view.setTag(null);
        Drawable bg = view.getBackground();
        if (bg != null) {
            view.setBackgroundDrawable(null);
            bg.setCallback(null);
            view.unscheduleDrawable(bg);
        }
        if (view instanceof AdapterView<?>) {
            if (!(view instanceof Spinner)) {
                AdapterView<?> av = (AdapterView<?>)view;
                av.setOnItemClickListener(null);
                view.setOnCreateContextMenuListener(null);
            }
        }
        else {
            try {
                view.setOnClickListener(null);
            }
            catch (Throwable t) {
            }
            try {
                view.setOnTouchListener(null);
            }
            catch (Throwable t) {
            }
        }
        if (view instanceof TextView) {
            try {
                ((TextView)view).setText(null);
            }
            catch (Throwable t) {
            }
        }
        // HistoryImageView is reset before the generic ImageView handling, so both steps run for
        // it.
        if (view instanceof HistoryImageView) {
            HistoryImageView hiv = (HistoryImageView)view;
            hiv.reset();
        }
        if (view instanceof ImageView) {
            ImageView v = (ImageView)view;
            Drawable d = v.getDrawable();
            if (d != null) {
                v.setImageDrawable(null);
                // Clearing the callback stops a drawable that may still be cached elsewhere from
                // holding a reference to this view.
                d.setCallback(null);
            }
            if (view instanceof ProfileImageView) {
                ProfileImageView picv = (ProfileImageView)view;
                picv.clearTiles();
                picv.setStatusDrawable(null, 0.0f);
                picv.setForegroundDrawable(null);
            }
        }
        else if (view instanceof ViewGroup) {
            // A pager's pages belong to its adapter, so the adapter is dropped and the children
            // are not walked.
            if (view instanceof ViewPager) {
                ((ViewPager)view).setAdapter(null);
                return;
            }
            ViewGroup v = (ViewGroup)view;
            // Children are released before the container's own listeners and adapter are cleared.
            for (int i = 0; i < v.getChildCount(); i++) {
                releaseView(v.getChildAt(i));
            }
            if (view instanceof ListView) {
                ListView v2 = (ListView)view;
                try {
                    v2.setOnItemClickListener(null);
                }
                catch (Throwable t) {
                }
                try {
                    v2.setOnCreateContextMenuListener(null);
                }
                catch (Throwable t) {
                }
                try {
                    v2.setOnLongClickListener(null);
                }
                catch (Throwable t) {
                }
                if (view instanceof ListViewEx) {
                    ListViewEx v3 = (ListViewEx)view;
                    v3.clearHeaders();
                }
            }
            // AdapterView does not support removeAllViews, so after the adapter is cleared the
            // method returns early. Spinners keep their adapter.
            if (view instanceof AdapterView<?>) {
                if (!(view instanceof Spinner))
                    ((AdapterView<?>)view).setAdapter(null);
                return;
            }
            // TabWidget keeps its children; every other group is emptied after its children are
            // released.
            if (!(view instanceof TabWidget)) {
                v.removeAllViews();
            }
        }
    }

    /**
     * Replaces the first occurrence of the substring and styles only the replacement. Example:
     * "hello world" with "world" replaced by "WORLD" puts the span on 6..11. Text without a match
     * comes back unchanged, and a failure while building returns whatever was built so far.
     */
    public static CharSequence highlightSubstring(String text, String substring, String replacement, int appearance) {
        if (text == null)
            return null;
        int i = text.indexOf(substring);
        if (i < 0)
            return text;
        SpannableStringBuilder b = new SpannableStringBuilder();
        try {
            if (i > 0)
                b.append(text.substring(0, i));
            b.append(replacement);
            if (i + substring.length() < text.length())
                b.append(text.substring(i + substring.length()));
            b.setSpan(new TextAppearanceSpan(SeldezoBaseApplication.getInstance(), appearance), i, i + replacement.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        catch (Throwable t) {
        }
        return b.subSequence(0, b.length());
    }

    /**
     * Unlike getDimension, this resolves through AppState's context and rounds to whole pixels.
     * Failures give 0.
     */
    public static int getDimensionPixelSize(int id) {
        Resources r = AppState.getAppContext().getResources();
        if (r == null)
            return 0;
        try {
            return r.getDimensionPixelSize(id);
        }
        catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Resolves a theme attribute to a drawable and gives it bounds at its intrinsic size, so it
     * can be drawn without further setup. A missing attribute or any failure gives null.
     */
    public static Drawable getThemeDrawable(Context context, int id) {
        int[] set = new int[] { id };
        try {
            TypedArray a = context.obtainStyledAttributes(set);
            if (a == null)
                return null;
            Drawable d = a.getDrawable(0);
            a.recycle();
            if (d == null)
                return null;
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            return d;
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * A missing attribute gives -1, while an exception gives 0, so callers can tell the two cases
     * apart.
     */
    public static int getThemeDimensionPixelSize(Context context, int id) {
        int[] set = new int[] { id };
        try {
            TypedArray a = context.obtainStyledAttributes(set);
            if (a == null)
                return 0;
            int i = a.getDimensionPixelSize(0, -1);
            a.recycle();
            return i;
        }
        catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Missing attributes and failures both give Color.TRANSPARENT.
     */
    public static int getThemeColor(Context context, int id) {
        int[] set = new int[] { id };
        try {
            TypedArray a = context.obtainStyledAttributes(set);
            if (a == null)
                return Color.TRANSPARENT;
            int i = a.getColor(0, Color.TRANSPARENT);
            a.recycle();
            return i;
        }
        catch (Throwable t) {
            return Color.TRANSPARENT;
        }
    }

    public static String readAssetText(String name) {
        return readAssetText(name, 0);
    }

    /**
     * A maxLen of 0 or less means no limit. An asset that reports no available bytes gives null,
     * as does any read or open failure. The method counts characters, not bytes.
     */
    public static String readAssetText(String name, int maxLen) {
        try (InputStream ins = SeldezoBaseApplication.getInstance().getAssets().open(name)) {
            int size = ins.available();
            if (size <= 0)
                return null;
            BufferedReader reader;
            reader = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            if (maxLen <= 0)
                maxLen = Integer.MAX_VALUE;
            if (size > 2) {
                int b1 = reader.read();
                int b2 = reader.read();
                int b3 = reader.read();
                // The first three characters are consumed here. A leading byte-order mark
                // character is dropped, and the others are kept.
                if (b1 != 0xFEFF) {
                    // Each of the first three characters is added only while the limit allows.
                    // Example: maxLen 2 on "abcd" gives "ab"; the third character is read but
                    // dropped and the loop below is skipped.
                    if (maxLen > 0) {
                        sb.append((char)b1);
                        maxLen--;
                    }
                }
                if (maxLen > 0) {
                    sb.append((char)b2);
                    maxLen--;
                }
                if (maxLen > 0) {
                    sb.append((char)b3);
                    maxLen--;
                }
            }
            if (maxLen > 0) {
                // Reads in chunks of at most 512 characters, and never asks for more than the
                // remaining limit, so the result stops exactly at maxLen.
                int buf = 512;
                if (maxLen < buf)
                    buf = maxLen;
                char[] b = AudioUtils.allocateChars(buf);
                int read;
                while (maxLen > 0) {
                    read = reader.read(b, 0, (buf > maxLen) ? maxLen : buf);
                    if (read <= 0)
                        break;
                    sb.append(b, 0, read);
                    maxLen -= read;
                }
            }
            return sb.toString();
        }
        catch (Throwable t) {
            return null;
        }
    }
    
    /**
     * Returns the asset's lines without line terminators, in an ObjectArrayList created as a
     * ButtonList. Open failures and empty assets give null.
     */
    public static ObjectArrayList readAssetLines(String name) {
        try (InputStream ins = SeldezoBaseApplication.getInstance().getAssets().open(name)) {
            int size = ins.available();
            if (size <= 0)
                return null;
            BufferedReader reader;
            reader = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
            if (size > 2) {
                // Peeks at the first characters and then resets, so that only a leading byte-order
                // mark is skipped and every other character is kept for readLine.
                reader.mark(4);
                int b1 = reader.read();
                int b2 = reader.read();
                int b3 = reader.read();
                reader.reset();
                if (b1 == 0xFEFF) {
                    reader.skip(1);
                }
            }
            ObjectArrayList rows = new ButtonList();
            // A read error ends the list early; the lines read up to that point are still
            // returned.
            try {
                for (;;) {
                    String s = reader.readLine();
                    if (s == null)
                        break;
                    rows.add(s);
                }
            }
            catch (Throwable t) {
                // Stop reading
            }
            return rows;
        }
        catch (Throwable t) {
            return null;
        }
    }
}
