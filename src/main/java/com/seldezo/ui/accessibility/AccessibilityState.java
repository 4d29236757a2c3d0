package com.seldezo.ui.accessibility;

/**
 * Status of accessibility services.
 */
public abstract class AccessibilityState
{
	/**
	 * Returns the singleton instance of AccessibilityState.
	 */
	public static AccessibilityState getInstance()
	{
		// Created on the first call; the instance is always a SystemAccessibilityState.
		if (instance == null)
		{
			instance = new SystemAccessibilityState();
		}
		return instance;
	}

	private static AccessibilityState instance;

	/**
	 * Indicates if accessibility is enabled together with touch exploration.
	 */
	public abstract boolean isTouchExplorationActive();
}
