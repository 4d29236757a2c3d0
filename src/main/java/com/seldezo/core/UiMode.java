package com.seldezo.core;

/**
 * A state a plug-in puts the app's screens in; the plug-ins publish the set of those in force.
 */
public enum UiMode {
	/** Nothing but the plug-in's screen may be used. */
	lockedOut,
	zwSignIn,
	zwShared,
	fastSignIn
}
