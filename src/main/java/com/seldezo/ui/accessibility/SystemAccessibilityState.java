/*
 * Reports whether touch exploration is active by asking the system AccessibilityManager. The
 * manager is fetched once from the app context when the object is constructed.
 */
package com.seldezo.ui.accessibility;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import com.seldezo.core.AppState;

/**
 * An instance of accessibility state that returns the system state.
 */
class SystemAccessibilityState extends AccessibilityState
{
	private AccessibilityManager accessibilityManager;

	SystemAccessibilityState()
	{
		// Any failure while fetching the service is swallowed and leaves the manager null, so the
		// object can still be created and reports touch exploration as inactive.
		try
		{
			accessibilityManager = (AccessibilityManager)AppState.appContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
		}
		catch (Throwable t)
		{

		}
	}

	@Override
    public boolean isTouchExplorationActive()
	{
		// Returns true only when the manager exists, accessibility is enabled and touch
		// exploration is enabled; a null manager gives false.
		return accessibilityManager != null && accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled();
	}
}
