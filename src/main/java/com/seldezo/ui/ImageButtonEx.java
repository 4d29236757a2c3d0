/*
 * Image button that draws its drawable at one configurable alpha while enabled and another while
 * disabled, without keeping the drawable's own alpha changed. Alphas come from the ImageViewEx
 * styleable attributes or from the setters and are clamped to 0..255. onDraw applies the right
 * alpha for the draw call only and restores 255 afterwards, while the overridden invalidate
 * methods swallow the redraw requests that those alpha changes cause.
 */
package com.seldezo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.seldezo.core.AppState;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.Styleables;

public class ImageButtonEx extends AppCompatImageButton
{
	public ImageButtonEx(Context context)
	{
		super(context);
		this.initAttributes(context, null, 0);
	}

	public ImageButtonEx(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.initAttributes(context, attrs, 0);
	}

	public ImageButtonEx(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.initAttributes(context, attrs, defStyle);
	}

	/**
	 * Without attributes the disabled alpha stays 128; when attributes are given but the disabled
	 * one is absent, it reads as 255.
	 */
	private int normalAlpha = 255;
	private int disabledAlpha = 128;
	private boolean suppressInvalidate;
	private boolean applyDisabledAlpha = true;

	private void initAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		// Any failure while reading attributes is logged, and the alphas keep the values they had
		// reached.
		try
		{
			TypedArray a = null;
			if (attrs != null)
				a = context.obtainStyledAttributes(attrs, Styleables.ImageViewEx, defStyle, 0);
			if (a != null)
			{
				this.normalAlpha = a.getInteger(Styleables.ImageViewEx_imageViewExNormalAlpha, 255);
				if (this.normalAlpha < 0)
					this.normalAlpha = 0;
				else if (this.normalAlpha > 255)
					this.normalAlpha = 255;
				this.disabledAlpha = a.getInteger(Styleables.ImageViewEx_imageViewExDisabledAlpha, 255);
				if (this.disabledAlpha < 0)
					this.disabledAlpha = 0;
				else if (this.disabledAlpha > 255)
					this.disabledAlpha = 255;
				a.recycle();
			}
		}
		catch (Throwable t)
		{
			AppState.getLogger().logError("Can\'t init ImageButtonEx", t);
		}
	}

	@Override
	public void invalidate()
	{
		if (!this.suppressInvalidate)
			super.invalidate();
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		int targetAlpha = this.normalAlpha;
		Drawable drawable = this.getDrawable();
		if (drawable != null)
		{
			if (!this.isEnabled() && this.applyDisabledAlpha)
				targetAlpha = this.disabledAlpha;
			// At 255 the drawable is left untouched. For example, when disabled with disabledAlpha
			// 128, the drawable is drawn at 128 and then set back to 255.
			if (targetAlpha != 255)
			{
				// Changing a drawable's alpha asks the view to invalidate; suppression stops that
				// from scheduling another draw from inside onDraw.
				this.suppressInvalidate = true;
				drawable.setAlpha(targetAlpha);
				this.suppressInvalidate = false;
			}
		}

		super.onDraw(canvas);

		if (drawable != null && targetAlpha != 255)
		{
			this.suppressInvalidate = true;
			drawable.setAlpha(255);
			this.suppressInvalidate = false;
		}
	}

	public void setApplyDisabledAlpha(boolean value)
	{
		if (this.applyDisabledAlpha != value)
		{
			this.applyDisabledAlpha = value;
			this.invalidate();
		}
	}

	@Override
	public void setClickable(boolean value)
	{
		// Refreshing the drawable state after the change lets state-dependent drawables follow the
		// new clickable or enabled value.
		super.setClickable(value);
		this.refreshDrawableState();
	}

	@Override
	public void setEnabled(boolean value)
	{
		super.setEnabled(value);
		this.refreshDrawableState();
	}

	@Override
	public void setImageAlpha(int alpha)
	{
		if (alpha < 0)
			alpha = 0;
		else if (alpha > 255)
			alpha = 255;
		// Both alphas take the new value. A redraw is requested only when the view is visible and
		// the alpha for the current enabled state changes.
		boolean invalidate = this.getVisibility() == VISIBLE && (this.isEnabled() && alpha != this.normalAlpha || !this.isEnabled() && alpha != this.disabledAlpha);
		this.normalAlpha = alpha;
		this.disabledAlpha = alpha;
		if (invalidate)
			this.invalidate();
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		if (IconHelper.needsViewSetup(drawable))
			IconHelper.setupView(this);
		super.setImageDrawable(drawable);
	}

	/**
	 * Changes only the enabled-state alpha; a redraw is requested only when the value differs and
	 * the view is enabled and visible.
	 */
	public void setNormalImageAlpha(int alpha)
	{
		if (alpha < 0)
			alpha = 0;
		else if (alpha > 255)
			alpha = 255;
		boolean invalidate = alpha != this.normalAlpha && this.isEnabled() && this.getVisibility() == VISIBLE;
		this.normalAlpha = alpha;
		if (invalidate)
			this.invalidate();
	}

	@Override
	public void setPressed(boolean pressed)
	{
		// A press-down is ignored for views that are neither focusable nor clickable; a release is
		// always passed on, so a press state cannot stick.
		if (!pressed || this.isFocusable() || this.isClickable())
			super.setPressed(pressed);
	}

	@Override
	public void invalidate(int l, int t, int r, int b)
	{
		if (!suppressInvalidate)
			super.invalidate(l, t, r, b);
	}

	@Override
	public void invalidate(Rect dirty)
	{
		if (!suppressInvalidate)
			super.invalidate(dirty);
	}
}
