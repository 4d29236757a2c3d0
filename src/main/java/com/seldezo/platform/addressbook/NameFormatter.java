package com.seldezo.platform.addressbook;

/**
 * This class provides common logic for cleaning up a contact name.
 */
public abstract class NameFormatter {

	/**
	 * Removes superfluous quotation marks around the contact name.
	 */
	String cleanName(String text) {
		// Names shorter than three characters yield null, so "Al" is dropped.
		if ((text == null) || (text.length() < 3)) {
			return null;
		}
		// Both ends are checked against one set, so "<Bob>" and "'Bob>" both become "Bob".
		if ((STARTING_QUOTES.indexOf(text.charAt(0)) >= 0) && (ENDING_QUOTES.indexOf(text.charAt(text.length() - 1)) >= 0)) {
			return text.substring(1, text.length() - 1);
		}
		return text;
	}

	private static final String STARTING_QUOTES = "'`\u2018\u201C\u201D\u201E\u2018\u2019<>\u00AB\u00BB\u2039\u203A";
	private static final String ENDING_QUOTES = STARTING_QUOTES;
}
