package com.seldezo.sdk;

/**
 * Connection state.
 */
public enum ConnectionState
{
	/**
	 * Connected.
	 */
	CONNECTED,

	/**
	 * Disconnected.
	 */
	DISCONNECTED,

	/**
	 * Connection error.
	 */
	ERROR
}
