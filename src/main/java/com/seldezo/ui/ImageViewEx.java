/*
 * Image view with the same enabled and disabled drawable alpha handling as ImageButtonEx, with
 * both alphas defaulting to 255. It adds a layout shortcut: while setImageDrawable runs,
 * requestLayout is skipped when neither layout dimension is WRAP_CONTENT.
 */
package com.seldezo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import com.seldezo.core.Styleables;
import com.seldezo.core.cache.IconHelper;

public class ImageViewEx extends AppCompatImageView
{
	public ImageViewEx(Context context)
	{
		super(context);
		this.initAttributes(context, null, 0);
	}

	/**
	 * Initializes view from a style.
	 */
	public ImageViewEx(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.initAttributes(context, attrs, 0);
	}

	/**
	 * Initializes view from a style.
	 */
	public ImageViewEx(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.initAttributes(context, attrs, defStyle);
	}

	private int normalAlpha = 255;
	private int disabledAlpha = 255;
	private boolean suppressInvalidate;
	private boolean applyDisabledAlpha = true;

	/**
	 * Alphas are read from the ImageViewEx styleable and clamped to 0..255; absent attributes
	 * leave them at 255.
	 */
	private void initAttributes(Context context, AttributeSet attrs, int defStyle)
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
			// Only a non-opaque target touches the drawable, with invalidation suppressed so the
			// temporary alpha does not queue another draw; after drawing, the alpha goes back to
			// 255.
			if (targetAlpha != 255)
			{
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

	@Override
	public void requestLayout()
	{
		// A drawable swap in a view whose width and height are both fixed or match the parent
		// skips the layout pass; other requests, and views without layout params, lay out as
		// usual.
		if (this.inSetImageDrawable)
		{
			ViewGroup.LayoutParams params = this.getLayoutParams();
			if (params != null && params.width != ViewGroup.LayoutParams.WRAP_CONTENT && params.height != ViewGroup.LayoutParams.WRAP_CONTENT)
				return;
		}
		super.requestLayout();
	}

	public void setApplyDisabledAlpha(boolean value)
	{
		if (this.applyDisabledAlpha != value)
		{
			this.applyDisabledAlpha = value;
			this.invalidate();
		}
	}

	private boolean inSetImageDrawable;

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		// The icon helper setup runs before the drawable is handed to the base class, when the
		// helper reports that the drawable needs it.
		if (IconHelper.needsViewSetup(drawable))
			IconHelper.setupView(this);
		this.inSetImageDrawable = true;
		// Layout requests made during this call are skipped when the view has a fixed size.
		super.setImageDrawable(drawable);
		// The flag is cleared right after the call, so later layout requests are handled normally.
		this.inSetImageDrawable = false;
	}

	@Override
	public void invalidate(int l, int t, int r, int b)
	{
		// The dirty-region overloads honour the same suppression flag as invalidate().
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
