package com.seldezo.core;

/**
 * Something shown under a display name, such as a contact, a channel or a history entry.
 */
public interface Labeled {
	CharSequence getDisplayName();
}
