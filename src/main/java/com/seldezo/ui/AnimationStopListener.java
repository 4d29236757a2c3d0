package com.seldezo.ui;

/**
 * Implement this in order to get notification when an animation stopped.
 */
public interface AnimationStopListener {
	/**
	 * Called when the animation stopped.
	 */
	public abstract void onAnimationStopped();
}
