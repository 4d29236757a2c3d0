/*
 * Decrypts incoming packets framed the way EncryptionFilter writes them: two length bytes followed
 * by AES data. attach accepts only an AesCipher that has AES. Until one is attached, isReady is
 * false and receive returns null.
 */
package com.seldezo.platform.audio;

import app.transport.api.Channel;
import app.transport.api.Codec;

import com.seldezo.platform.AesCipher;
import com.seldezo.platform.crypto.Aes;

public class DecryptionFilter implements Channel {
    private Aes cipher = null;

    @Override
    public boolean isReady() {
        Aes cipher = this.cipher;
        return cipher != null && cipher.isValid();
    }

    @Override
    public void attach(Codec encryptionKey) {
        // Keys of any other type, or without AES, are ignored and leave the current cipher in
        // place.
        if (encryptionKey instanceof AesCipher) {
            AesCipher key = (AesCipher) encryptionKey;
            if (key.hasAes()) {
                this.cipher = key.getAes();
            }
        }
    }

    @Override
    public byte[] receive(byte[] data, int offset, int length) {
        Aes aesCipher;
        // The packet must lie within the array, carry more than the two header bytes and have a
        // cipher attached; otherwise null is returned.
        if (offset >= 0 && length > 2 && data.length >= length + offset && (aesCipher = this.cipher) != null) {
            // The first two bytes hold the little-endian plaintext length
            int dataLen = (data[offset] & 255) + ((data[1 + offset] & 255) << 8);
            // A declared length larger than the bytes after the header is rejected; e.g. header
            // bytes 0x10, 0x00 give 16, which needs a length of at least 18.
            if (dataLen > length - 2) {
                return null;
            }
            return aesCipher.decrypt(data, offset + 2, dataLen);
        }
        return null;
    }
}
