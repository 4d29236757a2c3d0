package com.seldezo.sdk;

/**
 * Main screen section.
 */
public enum SectionType
{
	/**
	 * Recents.
	 */
	RECENTS,

	/**
	 * Users.
	 */
	USERS,

	/**
	 * Channels.
	 */
	CHANNELS,
}
