/*
 * Holds a status code and a normalized message; both start at -1 and an empty string, and reset
 * restores those values.
 */
package com.seldezo.client.core;

import app.roster.Contact;
import app.session.StringUtils;
class StatusValue {
	private int code = -1;
	private String message = "";

	public StatusValue() {
	}
	
	/**
	 * Two values match when their codes are equal and, unless the code is 0, their normalized
	 * messages are also equal; a null value never matches.
	 */
	public static boolean isSame(StatusValue v, int code, String message) {
		if (v != null) {
			int c = v.getCode();
			String m = v.getMessage();
			return ((c == code) && ((c == 0) || (normalize(m).compareTo(normalize(message)) == 0)));
		}
		return false;
	}

	public String getMessage() {
		return message;
	}

	public int getCode() {
		return code;
	}

	public void reset() {
		code = -1;
		message = "";
	}
	
	public void set(int code, String message) {
		this.code = code;
		this.message = normalize(message);
	}
	
	@Override
	public String toString() {
		return Contact.statusName(code);
	}
	
	static String normalize(String value) {
		String normalized = StringUtils.normalizeText(value, true);
		return ((normalized == null) ? "" : normalized);
	}
}
