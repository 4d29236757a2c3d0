/*
 * Checked exception that carries an int code with its message. Its constructor is package-private.
 */
package com.seldezo.client.core.packet;

@SuppressWarnings("serial")
public class ProtocolException extends Exception {
	
	ProtocolException(int code, String msg) {
		super(msg);
		this.code = code;
	}
	
	public int getCode() {
		return code;
	}

	private int code;
}
