/*
 * Animation drawable that draws an optional background and a spinner rotated about the spinner's
 * own center. It steps the angle on a timer it schedules with itself as the Runnable: each run
 * invalidates and calls advance, which adds one angle step and schedules the next tick. The
 * three-argument constructor makes the rotation endless; the other constructors run once to the
 * end angle, then stop and notify the listener.
 */
package com.seldezo.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;

import org.xmlpull.v1.XmlPullParser;

public class RotatingDrawable extends AnimationDrawable implements Drawable.Callback, Runnable {

	public RotatingDrawable(Drawable spinner, float startAngle, float endAngle, int frameCount, long duration, AnimationStopListener listener) {
		mSpinner = spinner;
		mStartAngle = startAngle;
		mEndAngle = endAngle;
		mFrameCount = frameCount;
		// Integer division: 1000 ms over 12 frames gives 83 ms per frame. A frame count of 0 or
		// less gives 0, which resetAngle treats as no animation, parking the angle at the end.
		mFrameDuration = (mFrameCount > 0) ? duration / (long)mFrameCount : 0;
		mListener = listener;
		resetAngle();
	}

	/**
	 * Stops the animation, notifying the listener, and drops both drawables. Later draws return
	 * early, and a pending tick stops instead of advancing.
	 */
	public void release() {
		stop();
		if (mBackground != null) {
			mBackground = null;
			invalidateSelf();
		}
		if (mSpinner != null) {
			mSpinner = null;
			invalidateSelf();
			if (mSpinner == null) {
				stop();
			}
			else {
				start();
			}
		}
	}
	
    /**
     * Resets the step index and angle but schedules nothing and keeps the endless-mode setting.
     */
    public void setAnimation(float startAngle, float endAngle, int frameCount, long duration) {
        mStartAngle = startAngle;
        mEndAngle = endAngle;
        mFrameCount = frameCount;
        mFrameDuration = (mFrameCount > 0) ? duration / (long)mFrameCount : 0;
        resetAngle();
    }
	
	@Override
	public void draw(Canvas canvas) {
		if (canvas == null) {
			return;
		}

		Drawable spinner = mSpinner;
		Drawable background = mBackground;
        if (spinner == null && background == null) {
			return;
        }
		
		// start alone does not advance until the drawable has been drawn once; this first draw
		// makes the first step.
		if (mRunning && !mStarted) {
			mStarted = true;
			advance();
		}

		Rect bounds = getBounds();
		if (bounds == null) {
			return;
		}

		int dw = 0;
		int dh = 0;

		int w1 = bounds.width();
		int h1 = bounds.height();

        w1 += dw;
		if (w1 <= 0) {
			return;
		}
		
		h1 += dh;
		if (h1 <= 0) {
			return;
		}
		
		int csave = canvas.save();
	    if (background != null) {
	    	try {
	    		background.draw(canvas);
	    	}
	    	catch (Throwable ____) {
	    	}
	    }
	    if (spinner != null && spinner != this) {
	    	Rect spinnerBounds = spinner.getBounds();
	    	if (spinnerBounds != null) {
		    	int w = spinnerBounds.width();
			    int h = spinnerBounds.height();
			    // Center the spinner inside the bounds
			    canvas.translate((w1 - w) / 2 + dw, (h1 - h) / 2 + dh);
		    	// Example: bounds 100 wide with a 40-wide spinner translate it by 30 to center it.
		    	// The rotation pivots on the spinner's own center.
		    	canvas.rotate(mAngle, spinnerBounds.left + (float)w * 0.5F, spinnerBounds.top + (float)h * 0.5F);
			    // Alpha applies only to this draw and is set back to 255 afterwards.
			    spinner.setAlpha(mAlpha);
		    	spinner.draw(canvas);
			    spinner.setAlpha(255);
	    	}
	    }
	    canvas.restoreToCount(csave);
	}
	
	@Override
	public int getIntrinsicHeight() {
		return (mSpinner != null) ? mSpinner.getIntrinsicHeight() : 0;
	}

	@Override
	public int getIntrinsicWidth() {
		return (mSpinner != null) ? mSpinner.getIntrinsicWidth() : 0;
	}
	
	@Override
	public int getOpacity() {
		return (mSpinner != null) ? mSpinner.getOpacity() : 0;
	}

	@Override
	public boolean getPadding(Rect padding) {
		return (mSpinner != null) ? mSpinner.getPadding(padding) : false;
	}

	@Override
	public void invalidateDrawable(Drawable who) {
		invalidateSelf();
	}
	
	public boolean isRunning() {
		return mRunning;
	}
	
	@Override
	public boolean isStateful() {
		return (mSpinner != null) ? mSpinner.isStateful() : false;
	}

	@Override
	public Drawable mutate() {
		Drawable spinner = mSpinner;
		// The spinner is mutated once, and only when the superclass mutate returns this drawable.
		if ((spinner != null) && !mMutated && (super.mutate() == this)) {
			spinner.mutate();
			mMutated = true;
		}
		return this;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		// Only the background follows the bounds. The spinner keeps its own bounds, which draw
		// uses for centering.
		Drawable mock = mBackground;
		if (mock != null) {
			mock.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
		}
	}

    /**
     * Each scheduled tick redraws and advances; without a spinner the animation stops instead.
     */
    public void run() {
    	if (mSpinner != null) {
    		invalidateSelf();
    		advance();
    	}
    	else {
    		stop();
    	}
    }
    
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		scheduleSelf(this, when);
	}

	@Override
	public void setAlpha(int alpha) {
		mAlpha = alpha;
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		if (mSpinner != null) {
			mSpinner.setColorFilter(cf);
		}
	}

	@Override
	public boolean setVisible(boolean visible, boolean restart) {
		// Becoming visible, or a restart, advances at once. Hiding cancels the pending tick but
		// leaves mRunning as it is.
		boolean changed = super.setVisible(visible, restart);
		if (visible) {
			if (changed || restart) {
				advance();
			}
		}
		else {
			unscheduleSelf(this);
		}
		return changed;
	}

	@Override
	public void start() {
		if (!mRunning) {
			mRunning = true;
			if (mStarted) {
				advance();
			}
		}
	}

	@Override
	public void stop() {
		mRunning = false;
		if (mListener != null) {
			mListener.onAnimationStopped();
		}
		unscheduleSelf(this);
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		unscheduleSelf(this);
	}
	
	private Drawable mSpinner;
	private Drawable mBackground;
	private float mStartAngle;
	private float mEndAngle;
	private float mAngle;
	private float mAngleStep;
	private AnimationStopListener mListener;
	private int mAlpha = 255;
	private boolean mStarted;
	private boolean mRunning;
	private boolean mMutated;
	private int mFrameCount;
	private int mStepIndex;
	private long mFrameDuration;
	
	private void resetAngle() {
		mStepIndex = 0;
		Drawable spinner = mSpinner;
		if ((spinner == null) || (mFrameDuration <= 0) || (mFrameCount <= 0)) {
			mAngle = mEndAngle;
			return;
		}
		mAngleStep = (mFrameCount > 0) ? ((mEndAngle - mStartAngle) / (float)mFrameCount) : 0;
		// Endless mode starts one step before the start angle, so the first advance lands exactly
		// on it. For example, 0 to 360 in 12 frames gives a 30-degree step and a starting angle of
		// -30.
		mAngle = (mIdentity) ? mStartAngle - mAngleStep : mStartAngle;

		spinner.setFilterBitmap(true);
		if (spinner instanceof BitmapDrawable) {
			((BitmapDrawable)spinner).setAntiAlias(true);
		}
	}
	
	private void advance() {
		unscheduleSelf(this);
		// Endless example with a 30-degree step: the angle runs 0, 30, up to 360, then, being
		// within 0.01 of the end, jumps to 30. One-shot mode instead counts mStepIndex up to the
		// frame count, then pins the angle to the end and stops.
		if ((mFrameDuration <= 0) || (!mIdentity && (mStepIndex >= mFrameCount)) || (mIdentity && (mAngle >= mEndAngle - 0.01F))) {
			if (mIdentity) {
				// Endless rotation: wrap around and keep going
				mAngle = mStartAngle + mAngleStep;
				scheduleSelf(this, SystemClock.uptimeMillis() + mFrameDuration);				
			}
			else {
				mAngle = mEndAngle;
				mRunning = false;
				if (mListener != null) {
					mListener.onAnimationStopped();
				}
			}
		}
		else {
			mAngle += mAngleStep;
			if (!mIdentity) {
				mStepIndex++;
			}
			scheduleSelf(this, SystemClock.uptimeMillis() + mFrameDuration);
		}
	}
	
	/**
	 * True only when built by the three-argument constructor; it selects endless rotation.
	 */
	private boolean mIdentity;

	public RotatingDrawable(Drawable spinner, int frameCount, long duration) {
		mSpinner = spinner;
		mStartAngle = 0;
		mEndAngle = 360;
		mFrameCount = frameCount;
		mFrameDuration = (mFrameCount > 0) ? duration / (long)mFrameCount : 0;
		mIdentity = true;
		resetAngle();
	}

	public RotatingDrawable(Drawable spinner, float startAngle, float endAngle, int frameCount, long duration) {
		mSpinner = spinner;
		mStartAngle = startAngle;
		mEndAngle = endAngle;
		mFrameCount = frameCount;
		mFrameDuration = (mFrameCount > 0) ? duration / (long)mFrameCount : 0;
		resetAngle();
	}

	@Override
	public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs) {
	}

	@Override
	public Drawable.ConstantState getConstantState() {
		return null;
	}
}
