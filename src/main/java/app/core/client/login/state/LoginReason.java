package app.core.client.login.state;

/**
 * Why a sign in is made, as ClientCore.setLoginReason records it.
 */
public enum LoginReason {
	/** The first sign in of an account just made by the sign-up screen. */
	SIGNUP
}
