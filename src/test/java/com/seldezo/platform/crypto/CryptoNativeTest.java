package com.seldezo.platform.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.transport.api.Codec;
import app.transport.api.Connection;
import app.transport.api.Session;

import com.seldezo.client.core.Analytics;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The native Aes, Rsa and Md5 (libseldezo.openssl) through the crypto connection that the app's
 * onCreate installs (PlatformCrypto), checked against the JDK's own algorithms.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoNativeTest {
	private Connection crypto;

	@Before
	public void setUp() {
		// As SeldezoBaseApplication.loadNativeLibs does (there on a background task).
		System.loadLibrary("seldezo.util");
		System.loadLibrary("seldezo.openssl");
		crypto = Analytics.getConnection();
	}

	@Test
	public void md5OfTextAndOfRangeMatchJdk() throws Exception {
		byte[] text = "push to talk".getBytes(StandardCharsets.UTF_8);
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		assertEquals(crypto.toText(md5.digest(text)), crypto.normalize("push to talk"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", crypto.normalize(null));
		md5.update(text, 5, 2);
		assertArrayEquals(md5.digest(), crypto.processRange(text, 5, 2));
	}

	@Test
	public void aesCodecRoundTripIsCbcWithZeroIv() throws Exception {
		byte[] key = crypto.takeBuffer();
		Codec codec = crypto.openCodec(key);
		assertTrue(codec.isReady());
		byte[] plain = "a message longer than one block".getBytes(StandardCharsets.UTF_8);
		byte[] sealed = codec.encode(plain);
		assertEquals(32, sealed.length);
		Cipher jdk = Cipher.getInstance("AES/CBC/NoPadding");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		assertArrayEquals(jdk.doFinal(Arrays.copyOf(plain, 32)), sealed);
		// ProtocolParser deciphers the body that follows a packet's header.
		byte[] packet = new byte[3 + sealed.length];
		System.arraycopy(sealed, 0, packet, 3, sealed.length);
		assertArrayEquals(plain, Arrays.copyOf(codec.process(packet, 3, sealed.length), plain.length));
		assertFalse(crypto.openCodec(null).isReady());
	}

	@Test
	public void rsaSessionSignsAndDecryptsForItsPeer() throws Exception {
		Session session = crypto.getSession();
		String publicKey = session.getAuthenticatorHandle().getUserId();
		byte[] message = "hello server".getBytes(StandardCharsets.UTF_8);
		String signature = session.getDigester().digestHex(message);
		assertNotNull(signature);

		// The peer restores the public key and checks the signature; the JDK agrees.
		app.transport.api.Authenticator peer = crypto.getAuthenticator();
		assertTrue(peer.checkUser(publicKey));
		// ProtocolParser checks the signed body inside a packet, after its header.
		byte[] packet = ("head" + "hello server").getBytes(StandardCharsets.UTF_8);
		assertTrue(peer.verifySignature(packet, 4, message.length, signature));
		packet[4] ^= 1;
		assertFalse(peer.verifySignature(packet, 4, message.length, signature));
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
		Signature jdk = Signature.getInstance("SHA256withRSA");
		jdk.initVerify(key);
		jdk.update(message);
		assertTrue(jdk.verify(Base64.getDecoder().decode(signature)));

		// What the peer encrypts with the public key, the session decrypts with its private key.
		byte[] secret = crypto.takeBuffer();
		assertArrayEquals(secret, session.getDigester().digest(peer.sign(secret)));
	}
}
