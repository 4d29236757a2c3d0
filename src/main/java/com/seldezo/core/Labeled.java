package com.seldezo.core;

/**
 * Something shown under a display name, such as a contact, a channel or a history entry.
 */
public interface Labeled {
	CharSequence getDisplayName();

	/** The display name as text, as notification titles put it in place of %name%. */
	default String getId() {
		CharSequence name = getDisplayName();
		return name == null ? null : name.toString();
	}
}
