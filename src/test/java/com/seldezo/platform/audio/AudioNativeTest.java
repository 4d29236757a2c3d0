package com.seldezo.platform.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.transport.api.Channel;
import app.transport.api.Codec;
import app.transport.api.Connection;
import app.transport.api.Encoder;

import com.seldezo.client.core.Analytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The native audio helpers that the recorder uses (libseldezo.rnn, webrtc) and the voice encryption filters
 * (libseldezo.openssl), each checked for the property the app relies on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioNativeTest {
	private static final int RATE = 16000;

	@Before
	public void setUp() {
		// As SeldezoBaseApplication.loadNativeLibs does (there on a background task).
		for (String name : new String[] {"util", "openssl", "rnn", "webrtc"}) System.loadLibrary("seldezo." + name);
	}

	private static short[] tone(int samples, int amplitude) {
		short[] data = new short[samples];
		for (int i = 0; i < samples; i++) data[i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / RATE));
		return data;
	}

	@Test
	public void encryptionFiltersRestoreTheAudio() {
		// A voice frame is encrypted by the connection's encoder and decrypted by its channel, sharing the call's key.
		Connection crypto = Analytics.getConnection();
		Codec key = crypto.openCodec(crypto.takeBuffer());
		Encoder encoder = crypto.getEncoder();
		encoder.attachCodec(key);
		Channel decoder = crypto.getChannel();
		decoder.attach(key);
		byte[] frame = new byte[300];
		for (int i = 0; i < frame.length; i++) frame[i] = (byte) (100 * Math.sin(i / 3.0));
		byte[] sealed = encoder.transform(frame);
		assertEquals(2 + 304, sealed.length);
		assertEquals(300, (sealed[0] & 255) + ((sealed[1] & 255) << 8));
		assertTrue(decoder.isReady());
		assertArrayEquals(frame, decoder.receive(sealed, 0, sealed.length));
		assertNull(decoder.receive(sealed, 0, 100));
	}

	@Test
	public void vadAndRnnTellAToneFromSilence() {
		// As VoxDetector uses them: 30 ms frames at the recorder's rate.
		WebRtcVad vad = new WebRtcVad();
		vad.setAggressiveness(0);
		Rnn meter = new Rnn(RATE);
		short[] silence = new short[RATE * 30 / 1000];
		float quiet = 0;
		for (int i = 0; i < 20; i++) {
			assertEquals(0, vad.processFrame(silence, silence.length, RATE));
			quiet = Math.max(quiet, meter.getVoiceActivity(silence));
		}
		short[] tone = tone(RATE * 30 / 1000, 8000);
		int voiced = 0;
		float loud = 0;
		for (int i = 0; i < 20; i++) {
			voiced += vad.processFrame(tone, tone.length, RATE);
			loud = Math.max(loud, meter.getVoiceActivity(tone));
		}
		meter.release();
		assertTrue("voiced frames " + voiced, voiced > 0);
		assertTrue("activity " + quiet + " -> " + loud, loud > quiet);
	}
}
