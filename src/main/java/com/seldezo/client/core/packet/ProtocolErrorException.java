/*
 * ProtocolException subtype with a public constructor that passes the code and message through.
 */
package com.seldezo.client.core.packet;

@SuppressWarnings("serial")
public class ProtocolErrorException extends ProtocolException {

	public ProtocolErrorException(int code, String msg) {
		super(code, msg);
	}
}
