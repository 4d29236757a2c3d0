/*
 * Authenticator around an Rsa that may be absent: verifySignature, sign (public-key encryption)
 * and getUserId delegate to it, and return false, null or an empty string when none is held.
 */
package com.seldezo.platform;

import com.seldezo.platform.crypto.Rsa;

import app.transport.api.Authenticator;

public class RsaVerifier implements Authenticator {

	private Rsa rsa = null;
	
	public RsaVerifier() {
		rsa = null;
	}
	
	public RsaVerifier(Rsa rsa) {
		this.rsa = rsa;
	}
	
	@Override
    public boolean isAuthenticated() {
		return (rsa != null) && rsa.isValid();
	}

	@Override
    public boolean verifySignature(byte[] message, int timestamp, int start, String signatureBase64) {
		boolean result = false;
		if (rsa != null) {
			result = rsa.verify(message, timestamp, start, signatureBase64);
		}
		return result;
	}

	@Override
    public byte[] sign(byte[] message) {
		byte[] sign = null;
		if (rsa != null) {
			sign = rsa.encryptWithPublicKey(message);
		}
		return sign;
	}

	@Override
    public boolean checkUser(String userId) {
		// checkUser replaces the held Rsa even when restoring fails, so afterwards isAuthenticated
		// depends only on the new instance's isValid.
		rsa = new Rsa();
		return rsa.restorePublicKey(userId);
	}
	
	@Override
    public String getUserId() {
		String userId = "";
		if (rsa != null) {
			userId = rsa.serializePublicKey();
		}
		return userId;
	}
}
