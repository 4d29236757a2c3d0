package com.seldezo.core;

/**
 * The party that asked for a sign-in; ClientCore.completeSignIn receives it with the account to
 * finish signing in.
 */
public interface SignInListener {
}
