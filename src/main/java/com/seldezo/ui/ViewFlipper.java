package com.seldezo.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

/**
 * A ViewFlipper that saves the focused item when flipping children views.
 */
public class ViewFlipper extends android.widget.ViewFlipper {

	/**
	 * Maps each child to the descendant that had focus when the flipper left it. The map is null
	 * when saving focus is off.
	 */
	private HashMap<View, View> focusMap;
	
	/**
	 * Creates a new instance of the ViewFlipper class.
	 * @param context A context object.
	 * @param attrs An AttributeSet.
	 */
	public ViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Creates a new instance of the ViewFlipper class.
	 * @param context A context object.
	 */
	public ViewFlipper(Context context) {
		super(context);
	}

	/**
	 * Switches whether to maintain a list of focused items per children.
	 * @param value Pass false to disable the mechanism.
	 */
	public void setSaveFocus(boolean value) {
		if (value) {
			if (focusMap == null)
				focusMap = new HashMap<>();
		}
		else {
			// Turning saving off discards all saved focus.
			focusMap = null;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		try {
			super.onAttachedToWindow();
		}
		catch (IllegalArgumentException e) {
			return;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		}
		catch (IllegalArgumentException e) {
			// If the base detach throws, flipping is stopped here instead.
			this.stopFlipping();
		}
		if (focusMap != null)
			focusMap.clear();
	}

	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		if (focusMap == null) {
			return super.requestFocus(direction, previouslyFocusedRect);
		}
		boolean focus = false;
		// Saved focus is restored only when no previous rect is given. Otherwise the normal focus
		// search runs.
		if (!focus && previouslyFocusedRect == null) {
			View view = getChildAt(getDisplayedChild());
			if (view != null) {
				view = focusMap.get(view);
				if (view != null) {
					focus = view.requestFocus();
				}
			}
		}
		// Falls back to the default search when nothing was saved or the saved view refused focus.
		if (!focus && super.requestFocus(direction, previouslyFocusedRect)) {
			focus = true;
		}
		return focus;
	}

	@Override
	public void setDisplayedChild(int index) {
		// Focus is saved only on a real change of child. For a non-ViewGroup child nothing is
		// stored, and a child with no focus stores null.
		if (focusMap != null && index != getDisplayedChild()) {
			View view = getChildAt(getDisplayedChild());
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				focusMap.put(view, group.getFocusedChild());
			}
		}
		// Any failure in the base switch is swallowed.
		try {
			super.setDisplayedChild(index);
		}
		catch (Throwable t) {
		}
	}
}
