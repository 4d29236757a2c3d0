/*
 * Adapts an Aes instance to the Codec interface: encode encrypts a whole array, process decrypts a
 * slice, and flush returns the raw key given at construction.
 */
package com.seldezo.platform;

import app.transport.api.Codec;

import com.seldezo.platform.crypto.Aes;

public class AesCipher implements Codec {
	private Aes aes;
	private byte[] key;

	/**
	 * A null key leaves aes unset, so isReady is false and encode and process return null.
	 */
	public AesCipher(byte[] key) {
		if (key != null) {
			aes = new Aes();
			aes.setKey(key);
			this.key = key;
		}
	}

	@Override
	public boolean isReady() {
		Aes aes = this.aes;
		return (aes != null) && aes.isValid();
	}

	@Override
	public byte[] encode(byte[] bytes) {
		Aes aes = this.aes;
		if ((bytes != null) && (aes != null)) {
			return aes.encrypt(bytes, 0, bytes.length, 0);
		}
		return null;
	}

	@Override
	public byte[] flush() {
		return key;
	}

	@Override
	public byte[] process(byte[] bytes, int offset, int length) {
		Aes aes = this.aes;
		if ((bytes != null) && (aes != null)) {
			return aes.decrypt(bytes, offset, length);
		}
		return null;
	}

	public Aes getAes() {
		return aes;
	}

	public boolean hasAes() {
		return aes != null;
	}
}
