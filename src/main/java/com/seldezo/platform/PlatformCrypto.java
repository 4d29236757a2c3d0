/*
 * Supplies the Connection interface's helpers: random numbers and ids, hex and Base64Codec text
 * conversions, digests through Md5.get and SHA-256, and factories for the cipher, filter, verifier
 * and session objects. The key size lives in a static field, so setMode on any instance changes
 * what getStatus returns on all instances. Random values come from one SecureRandom per instance.
 * The methods don't depend on each other, so no call order is needed.
 */
package com.seldezo.platform;

import com.seldezo.platform.audio.DecryptionFilter;
import com.seldezo.platform.audio.EncryptionFilter;
import com.seldezo.platform.crypto.Md5;

import app.transport.api.Channel;
import app.transport.api.Codec;
import app.transport.api.Connection;
import app.transport.api.Encoder;
import app.transport.api.Session;
import app.transport.api.Authenticator;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.UUID;

public class PlatformCrypto implements Connection {

    private static int keySize = 512;
    private final Random random = new SecureRandom();

    @Override
    public int getMode() {
        int res = random.nextInt();
        // Negative draws are flipped, so the result is normally non-negative.
        return (res < 0) ? -res : res;
    }

    @Override
    public int getStatus() {
        return keySize;
    }

    @Override
    public String normalize(String value) {
        try {
            // A null value is hashed as the empty string and the digest is returned as hex; any
            // failure gives "".
            return toText(Md5.get((value == null ? "" : value).getBytes("UTF-8")));
        }
        catch (Throwable err) {
            return "";
        }
    }

    @Override
    public Authenticator getAuthenticator() {
        return new RsaVerifier();
    }

    @Override
    public void setMode(int newMode) {
        // Sizes at or above 4096 are capped at 4096, and 512, 1024, 2048 and 3072 are kept as
        // given. Any other size, such as 3000, falls back to 512.
        if (newMode >= 4096) {
            keySize = 4096;
        }
        else if ((newMode == 512) || (newMode == 1024) || (newMode == 2048) || (newMode == 3072)) {
            keySize = newMode;
        }
        else {
            keySize = 512;
        }
    }

    @Override
    public String toText(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (byte item : data) {
            // Each byte becomes two lowercase hex digits; %x formats a negative byte unsigned, so
            // -1 gives "ff".
            b.append(String.format("%02x", item));
        }
        return b.toString();
    }

    @Override
    public byte[] toBytes(String data) {
        try {
            // Null input and either decoding exception both give null.
            return data == null ? null : Base64Codec.decode(data);
        }
        catch (IOException ex) {
        }
        catch (IllegalArgumentException ex) {
        }
        return null;
    }

    @Override
    public Codec openCodec(byte[] key) {
        return new AesCipher(key);
    }

    @Override
    public Encoder getEncoder() {
        return new EncryptionFilter();
    }

    @Override
    public Channel getChannel() {
        return new DecryptionFilter();
    }

    @Override
    public Session getSession() {
        return new CryptoProvider();
    }

    @Override
    public byte[] takeBuffer() {
        // Returns 32 fresh random bytes on each call.
        byte[] array = new byte[32];
        random.nextBytes(array);
        return array;
    }

    @Override
    public byte[] encrypt(byte[] data) {
        // Returns the result of Md5.get over the data, not reversible output.
        return Md5.get(data);
    }

    @Override
    public byte[] decrypt(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            // Returns the SHA-256 digest of the data (32 bytes), or null for null input or when
            // the algorithm is missing.
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] hash = sha.digest(data);
            return hash;
        }
        catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    @Override
    public String decodeText(byte[] data) {
        try {
            return data == null ? null : Base64Codec.encode(data, 0, data.length, 0);
        }
        catch (IOException ex) {
        }
        catch (Exception ex) {
        }
        return null;
    }

    @Override
    public String decodeRange(byte[] data, int offset, int length) {
        try {
            // Returns null for null data, a negative offset, or a range running past the end of
            // the array.
            return ((data == null) || (offset < 0) || (data.length < (offset + length))) ? null : Base64Codec.encode(data, offset, length, 0);
        }
        catch (Exception ex) {
            return null;
        }
    }

    @Override
    public byte[] processRange(byte[] data, int offset, int length) {
        return Md5.get(data, offset, length);
    }

    @Override
    public String getName() {
        try {
            // A random UUID with its four hyphens removed gives 32 hex characters.
            return UUID.randomUUID().toString().replace("-", "");
        }
        catch (Throwable e) {
            return null;
        }
    }
}
