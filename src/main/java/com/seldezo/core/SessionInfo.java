package com.seldezo.core;

/**
 * What a completed sign-in did to the account list, carried by app.events.StateEvent.
 */
public enum SessionInfo {
	ADD_ACCOUNT,
	NEW_ACCOUNT
}
