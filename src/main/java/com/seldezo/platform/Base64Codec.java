package com.seldezo.platform;

import android.util.Base64;

import java.io.IOException;

/**
 * Base64 text for keys and signatures, without line breaks.
 */
public final class Base64Codec {
	private Base64Codec() {
	}

	/**
	 * Encodes length bytes of data from offset. Options 0 is the only form callers use.
	 */
	public static String encode(byte[] data, int offset, int length, int options) throws IOException {
		return Base64.encodeToString(data, offset, length, Base64.NO_WRAP);
	}

	/**
	 * Throws IllegalArgumentException for text that is not Base64.
	 */
	public static byte[] decode(String text) throws IOException {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
