package com.seldezo.platform.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.audio.stream.AudioSource;
import app.audio.stream.AudioStream;
import app.audio.stream.AudioStreamListener;
import app.audio.stream.AudioStreamManager;

import com.seldezo.client.core.Analytics;
import com.seldezo.ui.SeldezoBaseApplication;

import android.os.Looper;

import java.time.Duration;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Talk through the native codecs: the microphone (a 440 Hz tone) is recorded and encoded by the
 * codec factory's encoder, as an outgoing message starts it, and the packets are decoded and played by the
 * factory's decoder, as an incoming message plays them.
 */
@RunWith(RobolectricTestRunner.class)
public class CodecRoundTripTest {
	@Test
	public void recordEncodeDecodePlayAmrAndOpus() throws Exception {
		ToneAudio.microphone(false);
		// The app's start makes the codec factory (the client's) once the settings are loaded.
		for (int i = 0; i < 40 && !SeldezoBaseApplication.getInstance().isInitialized(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		AudioStreamManager codecs = Analytics.getAudioStreams();
		for (int codec : new int[] {2, 4}) {
			ConcurrentLinkedQueue<byte[]> packets = new ConcurrentLinkedQueue<>();
			AudioSource encoder = codecs.getStream(codec, 0);
			encoder.setSink(new ToneAudio.PacketSink(packets));
			encoder.attach(null);
			assertTrue(encoder.isEnabledFor(0, false));
			encoder.start();
			for (int i = 0; i < 100 && packets.size() < 20; i++) Thread.sleep(20);
			// Frames still come from a recorder thread while the encoder stops (one that outlives stopCapture's wait),
			// which the stop's freeing of the native encoder must not meet.
			Thread late = new Thread(() -> { for (int i = 0; i < 200; i++) ((AbstractRecorder) encoder).onData(new short[160]); });
			late.start();
			encoder.stop();
			late.join();
			int sent = packets.size();
			assertTrue(codecs.getStreamName(codec) + " packets: " + sent, sent >= 20);

			AudioStream decoder = codecs.getChannel(codec);
			decoder.setListener(null);
			CountDownLatch played = new CountDownLatch(1);
			decoder.setEventHandler(new Player(packets, played));
			decoder.writeBuffer(new byte[0], 0, true);
			assertTrue(played.await(10, TimeUnit.SECONDS));
			int ms = decoder.getPosition();
			int level = 0;
			for (int t = 0; t < ms; t += 20) level = Math.max(level, ((AudioSourceBase) decoder).decoderSession.getLevelAt(t));
			decoder.stop();
			assertTrue(codecs.getStreamName(codec) + " played " + ms + " ms", ms >= sent * 20);
			assertTrue(codecs.getStreamName(codec) + " level " + level, level > 10);
		}
	}

	@Test
	public void stopDuringTheDecoderStartLeavesItStopped() throws Exception {
		for (int i = 0; i < 40 && !SeldezoBaseApplication.getInstance().isInitialized(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		AudioStreamManager codecs = Analytics.getAudioStreams();
		for (int codec : new int[] {4, 2}) {
			// A message stopped as soon as it starts playing: the stop comes while the decoder's worker starts it.
			AudioSourceBase decoder = (AudioSourceBase) codecs.getChannel(codec);
			decoder.setListener(null);
			decoder.setEventHandler(new Player(new ConcurrentLinkedQueue<>(), new CountDownLatch(1)));
			decoder.writeBuffer(new byte[0], 0, false);
			Thread worker = decoder.worker;
			decoder.stop();
			worker.join(5000);
			assertEquals(codecs.getStreamName(codec) + " native decoder left after stop", 0, decoder.position);
			assertFalse(codecs.getStreamName(codec) + " playing after stop", decoder.engine.isReady());
		}
	}

	@Test
	public void aReconfiguredPlayerKeepsPlayingWhenItsOldWorkerWakes() throws Exception {
		// The source waits for audio (as a message waits for its packets) longer than the player waits for its worker.
		CountDownLatch oldWaiting = new CountDownLatch(1);
		CountDownLatch wake = new CountDownLatch(1);
		CountDownLatch end = new CountDownLatch(1);
		AtomicReference<Thread> oldWorker = new AtomicReference<>();
		AtomicInteger takes = new AtomicInteger();
		AtomicInteger failures = new AtomicInteger();
		DirectAudioPlayer player = new DirectAudioPlayer(new AudioFrameSource() {
			@Override public void clearBuffers() {}
			@Override public void flushBuffers() {}
			@Override public void stopBuffering() { failures.incrementAndGet(); }
			@Override public byte[] takeBytes() { return null; }
			@Override public short[] takeSamples() {
				try {
					if (takes.getAndIncrement() == 0) {
						oldWorker.set(Thread.currentThread());
						oldWaiting.countDown();
						wake.await();
					} else {
						end.await();
					}
				} catch (InterruptedException e) {
					return null;
				}
				return new short[160];
			}
		});
		assertTrue(player.configure(1, 8000, 16, 200, true));
		player.start();
		assertTrue(oldWaiting.await(5, TimeUnit.SECONDS));
		// A second configure while the first worker still waits on the source, then its playback starts.
		assertTrue(player.configure(1, 8000, 16, 200, true));
		player.start();
		wake.countDown();
		oldWorker.get().join(5000);
		assertEquals("the new playback was told to stop", 0, failures.get());
		assertTrue(player.isReady());
		end.countDown();
		player.stop();
	}

	private static class Player implements AudioStreamListener {
		private final ConcurrentLinkedQueue<byte[]> packets;
		private final CountDownLatch played;

		Player(ConcurrentLinkedQueue<byte[]> packets, CountDownLatch played) { this.packets = packets; this.played = played; }

		@Override public byte[] onRead(AudioStream stream, Object tag) { return packets.poll(); }
		// The player calls this once the source has no more packets and playback ended normally.
		@Override public void onStart(AudioStream stream, Object tag) { played.countDown(); }
		@Override public void onStop(AudioStream stream, Object tag) {}
		@Override public void onError(AudioStream stream, Object tag) {}
		@Override public void onPause(AudioStream stream, Object tag) {}
		// Ready to play: started, as an incoming message starts its decoder (IncomingMessage.startPlayback).
		@Override public void onResume(AudioStream stream, Object tag) { stream.start(); }
	}
}
