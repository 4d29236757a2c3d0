package com.seldezo.core;

/**
 * The sign-in related UiMode values under the name the sign-in screens use.
 */
public final class SignInMode {
	public static final UiMode lockedOut = UiMode.lockedOut;
	public static final UiMode zwSignIn = UiMode.zwSignIn;
	public static final UiMode zwShared = UiMode.zwShared;
	public static final UiMode fastSignIn = UiMode.fastSignIn;

	private SignInMode() {
	}
}
