/*
 * Digester backed by a shared Rsa: digestHex returns the string from rsa.sign, and digest returns
 * the bytes from rsa.decryptWithPrivateKey. Without an Rsa they return an empty string and null.
 */
package com.seldezo.platform;

import com.seldezo.platform.crypto.Rsa;

import app.transport.api.Digester;

public class RsaSigner implements Digester {
	
	private Rsa rsa = null;
	
	public RsaSigner(Rsa rsa) {
		this.rsa = rsa;
	}

	@Override
    public String digestHex(byte[] message) {
		String blockBase64 = "";
		if (rsa != null) {
			blockBase64 = rsa.sign(message);
		} 
		return blockBase64;
	}

	@Override
    public byte[] digest(byte[] message) {
		byte[] key = null;
		if (rsa != null) {
			key = rsa.decryptWithPrivateKey(message);
		} 
		return key;
	}
}
