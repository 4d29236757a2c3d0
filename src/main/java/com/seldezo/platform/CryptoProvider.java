/*
 * Session built on one freshly generated RSA key pair that is shared by an RsaVerifier, returned
 * as the authenticator, and an RsaSigner, returned as the digester.
 */
package com.seldezo.platform;

import com.seldezo.platform.crypto.Rsa;

import app.transport.api.Authenticator;
import app.transport.api.Digester;
import app.transport.api.Session;

public class CryptoProvider implements Session {

	private Rsa rsa = null;
	private RsaVerifier verifier = null;
	private RsaSigner decryptor = null;

	public CryptoProvider() {
		rsa = new Rsa();
		rsa.generateKeyPair();
		verifier = new RsaVerifier(rsa);
		decryptor = new RsaSigner(rsa);
	}
	
	@Override
    public boolean isOpen() {
		// rsa is assigned only in the constructor, so this reports true for any constructed
		// instance.
		return (rsa != null);
	}

	@Override
    public Digester getDigester() {
		return decryptor;
	}

	@Override
    public Authenticator getAuthenticatorHandle() {
		return verifier;
	}
	
}
