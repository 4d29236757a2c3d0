/*
 * Checkbox that lets one listener take over a click before the normal toggle, and reports every
 * setVisibility call to a visibility listener.
 */
package com.seldezo.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class CheckBoxEx extends AppCompatCheckBox {
	private ClickListener clickListener;
    private VisibilityListener visibilityListener;
	
	public CheckBoxEx(Context context) {
		super(context);
	}

	public CheckBoxEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CheckBoxEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEvents(ClickListener l) {
		clickListener = l;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Only the click listener is dropped on detach, so it must be set again if the view is
		// attached once more.
		clickListener = null;
	}
	
	@Override
	public boolean performClick() {
		// When the listener returns true, the base performClick is skipped, so the box keeps its
		// checked state and no ordinary click listener runs.
		if (clickListener != null && clickListener.onClick(this))
			return true;
		return super.performClick();
	}

    public void setVisibilityEvents(VisibilityListener l) {
        visibilityListener = l;
    }

    @Override
    public void setVisibility(int visibility) {
        // The listener is told after the base change, with the value passed in, even if the
        // visibility did not actually change.
        super.setVisibility(visibility);
        VisibilityListener l = visibilityListener;
        if (l != null)
            l.onVisibilityChanged(this, visibility);
    }

	public interface ClickListener {
		boolean onClick(CheckBoxEx view);
	}

    public interface VisibilityListener {
        void onVisibilityChanged(CheckBoxEx view, int visibility);
    }
}
