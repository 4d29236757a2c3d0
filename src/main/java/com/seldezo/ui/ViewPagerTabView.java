package com.seldezo.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrinex.pocid.R;

/**
 * A checkable tab with an icon, a text label and a flag.
 */
public class ViewPagerTabView extends FrameLayout implements Checkable {

	public interface OnFlagChangeListener {
		public void onFlagChanged(ViewPagerTabView tab, boolean enabled);
	}

	/**
	 * Merged into the drawable state while checked, so selectors can show a checked look.
	 */
	private final static int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean checked;
	private Drawable background;
	/**
	 * Starts false, so hiding the flag is a no-op until it has been shown once.
	 */
	private boolean flagShown = false;

	/**
	 * Initializes a new instance of {@link com.seldezo.ui.ViewPagerTabView}.
	 * @param context Application context.
	 */
	public ViewPagerTabView(Context context) {
		super(context);
		init();
	}

	/**
	 * Initializes a new instance of {@link com.seldezo.ui.ViewPagerTabView}.
	 * @param context Application context.
	 * @param attrs An attributes set (coming from a layout XML).
	 */
	public ViewPagerTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Initializes a new instance of {@link com.seldezo.ui.ViewPagerTabView}.
	 * @param context Application context.
	 * @param attrs An attributes set (coming from a layout XML).
	 * @param defStyle Default style.
	 */
	public ViewPagerTabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Initializes the object.
	 */
	private void init() {
		setClickable(true);
		setFocusable(true);
	}

	/**
	 * Displays or hides a special "flag" on this tab.
	 * @param value Whether to show the flag.
	 * @param animate Whether to animate the transition.
	 */
	public void setFlagVisible(boolean value, boolean animate) {
		// Repeated calls with the same value return early, so a running fade is not restarted.
		if (flagShown == value) {
			return;
		}

		flagShown = value;

		Animation animation = null;
		if (animate) {
			if (value) {
				animation = new AlphaAnimation(0, 1);
			}
			else {
				animation = new AlphaAnimation(1, 0);
			}
			// Fades take 500 ms. Without animate, setAnimation(null) clears any earlier animation.
			animation.setDuration(500);
		}
		View view = findViewById(R.id.flag);
		view.setAnimation(animation);
		// INVISIBLE rather than GONE keeps the flag's space, so the tab layout does not shift.
		view.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Sets contents of the tab.
	 * @param icon An icon.
	 * @param text A text label.
	 */
	public void setContent(Drawable icon, CharSequence text) {
		ImageView iconView = (ImageView)findViewById(androidx.loader.R.id.icon);
		TextView textView = (TextView)findViewById(androidx.loader.R.id.text);
		// Missing child views are skipped. A null icon or text hides its view.
		if (null != iconView) {
			iconView.setVisibility(null != icon ? View.VISIBLE : View.GONE);
			iconView.setImageDrawable(icon);
		}
		if (null != textView) {
			textView.setVisibility(null != text ? View.VISIBLE : View.GONE);
			textView.setText(text);
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (null != background) {
			int[] drawableState = getDrawableState();
			background.setState(drawableState);
			invalidate();
		}
	}

	@Override 
	public boolean isChecked() {
		return checked;
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved so state_checked can be merged in.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	@Override
	public boolean performClick() {
		// The base method plays the click sound itself when a listener runs. This adds it when
		// none handled the click.
		boolean success = super.performClick();
		if (!success) {
			playSoundEffect(SoundEffectConstants.CLICK);
		}
		return success;
	}

	@Override
	public void setBackgroundDrawable(Drawable background) {
		super.setBackgroundDrawable(background);
		// A non-null background is tracked here so state changes are pushed to it. The old one's
		// callback is cleared and its scheduled work is cancelled.
		if (null != background) {
			if (null != this.background) {
				this.background.setCallback(null);
				this.unscheduleDrawable(this.background);
			}
			background.setCallback(this);
			background.setState(getDrawableState());
			background.setVisible(getVisibility() == View.VISIBLE, false);
			this.background = background;
			background.setState(null);
		}
		refreshDrawableState();
	}

	@Override
	public void setChecked(boolean checked) {
		// The drawable state is refreshed only on an actual change.
		boolean needUpdate = (this.checked != checked);
		this.checked = checked;
		if (needUpdate) {
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Lets the tracked background invalidate and schedule on this view.
		return super.verifyDrawable(who)
			|| (who == background);
	}
}
