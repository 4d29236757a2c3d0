package com.seldezo.platform.audio;

import app.audio.stream.AudioDataSink;
import app.audio.stream.AudioSource;

import com.seldezo.client.core.Analytics;

import java.util.Collection;

import org.robolectric.shadows.ShadowAudioRecord;

/** Test support (not a test): a microphone that hears a 440 Hz tone, and a sink that keeps an encoder's packets. */
public final class ToneAudio {
	private ToneAudio() {
	}

	/** Every AudioRecord reads the tone; in real time (as a device's microphone delivers it) when realTime is set. */
	public static void microphone(boolean realTime) {
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			private long t;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				if (realTime) {
					try {
						Thread.sleep(size * 1000L / record.getSampleRate());
					} catch (InterruptedException e) {
						return 0;
					}
				}
				for (int i = 0; i < size; i++, t++) {
					data[offset + i] = (short)(8000 * Math.sin(2 * Math.PI * 440 * t / record.getSampleRate()));
				}
				return size;
			}
		});
	}

	/** A second of the microphone's sound through the app's own Opus encoder; adds its packets, returns a packet's ms. */
	public static int opusSecond(Collection<byte[]> packets) throws InterruptedException {
		AudioSource encoder = Analytics.getAudioStreams().getStream(4, 0);
		encoder.setSink(new PacketSink(packets));
		encoder.attach(null);
		encoder.isEnabledFor(0, false);
		encoder.start();
		Thread.sleep(1000);
		encoder.stop();
		return encoder.getBitsPerSample();
	}

	/** Keeps a copy of each packet an encoder hands on. */
	public static final class PacketSink implements AudioDataSink {
		private final Collection<byte[]> packets;

		public PacketSink(Collection<byte[]> packets) { this.packets = packets; }

		@Override public void onData(byte[] data, int position, int length) {
			packets.add(java.util.Arrays.copyOfRange(data, position, position + length));
		}
		@Override public void onCancel() {}
		@Override public void onClose() {}
		@Override public void onComplete() {}
		@Override public void onFinish() {}
		@Override public void onFlush() {}
		@Override public void onReady() {}
	}
}
