/*
 * Encrypts outgoing packets for DecryptionFilter. The cipher output keeps two leading bytes free,
 * and these receive the plaintext length so the receiver knows how many bytes to decrypt.
 */
package com.seldezo.platform.audio;

import app.transport.api.Codec;
import app.transport.api.Encoder;

import com.seldezo.platform.AesCipher;
import com.seldezo.platform.crypto.Aes;

public class EncryptionFilter implements Encoder {
    private Aes cipher = null;

    @Override
    public byte[] transform(byte[] data) {
        // Null or empty input, or a missing cipher, gives null rather than an empty packet.
        if (data == null) {
            return null;
        }
        int dataLen = data.length;
        if (dataLen <= 0) {
            return null;
        }
        Aes aesCipher = this.cipher;
        if (aesCipher == null) {
            return null;
        }
        byte[] result = aesCipher.encrypt(data, 0, data.length, 2);
        // The two reserved leading bytes carry the little-endian plaintext length
        if (result != null && result.length > 1) {
            // For example, 300 plaintext bytes (0x012C) are written as 0x2C then 0x01.
            result[0] = (byte) (dataLen & 255);
            result[1] = (byte) ((dataLen & 65280) >> 8);
        }
        return result;
    }

    @Override
    public void attachCodec(Codec encryptionKey) {
        // Keys of any other type, or without AES, are ignored and leave the current cipher in
        // place.
        if (encryptionKey instanceof AesCipher) {
            AesCipher key = (AesCipher) encryptionKey;
            if (key.hasAes()) {
                this.cipher = key.getAes();
            }
        }
    }
}
