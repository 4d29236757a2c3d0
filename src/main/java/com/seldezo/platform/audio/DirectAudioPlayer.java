package com.seldezo.platform.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import app.audio.stream.AudioEventListener;

import com.seldezo.client.core.LogKt;

/**
 * Plays the frames of an AudioFrameSource on the phone's own output through an AudioTrack.
 * configure opens the output; start (also when it came first) starts a worker thread that tells
 * the source playback has begun (clearBuffers), takes frames until the source returns null, then
 * tells it whether playback ended normally (flushBuffers) or failed (stopBuffering).
 */
public class DirectAudioPlayer implements AudioPlayback {
	private AudioFrameSource source;
	private volatile AudioTrack track;
	private Thread worker;
	private volatile boolean running;
	private volatile boolean muted;
	private double volume = 1.0;
	private int sampleRate;
	private int bitDepth;
	private int channelCount;
	private int bufferMs;
	private long framesWritten;
	private boolean startRequested;
	private AudioEventListener callback;
	private Object callbackSource;

	public DirectAudioPlayer(AudioFrameSource source) {
		this.source = source;
	}

	/** Its only caller, AudioSourceBase.setMuted, hands on the message's muted flag. */
	@Override
	public void setEnabled(boolean isEnabled) {
		muted = isEnabled;
		applyVolume();
	}

	@Override
	public void prepare() {
	}

	@Override
	public void setDeviceName(String deviceName) {
	}

	@Override
	public void flush() {
		AudioTrack t = track;
		if (t != null) {
			try {
				t.flush();
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Milliseconds of audio handed to the output so far.
	 */
	@Override
	public int getPosition() {
		int rate = sampleRate;
		return rate > 0 ? (int)(framesWritten * 1000L / rate) : 0;
	}

	@Override
	public void setCallback(AudioEventListener callbackListener, Object callbackSource) {
		this.callback = callbackListener;
		this.callbackSource = callbackSource;
	}

	@Override
	public void setVolume(double value) {
		volume = value;
		applyVolume();
	}

	@Override
	public boolean isReady() {
		return running && track != null;
	}

	/**
	 * Direct playback always starts at the beginning of the stream.
	 */
	@Override
	public void seek(int duration) {
	}

	/**
	 * Opens the output for channelCount channels of bitDepth-bit samples at sampleRate, with a
	 * buffer of bufferMs, and starts playing. playbackEnabled is unused, as in WearableAudioPlayer.
	 * False when the output can't be opened.
	 */
	@Override
	public boolean configure(int channelCount, int sampleRate, int bitDepth, int bufferMs, boolean playbackEnabled) {
		if ((channelCount != 1 && channelCount != 2) || (bitDepth != 8 && bitDepth != 16) || sampleRate <= 0) {
			return false;
		}
		stop();
		this.channelCount = channelCount;
		this.sampleRate = sampleRate;
		this.bitDepth = bitDepth;
		this.bufferMs = bufferMs;
		int channelMask = channelCount == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		int encoding = bitDepth == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		int minSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, encoding);
		if (minSize <= 0) {
			return false;
		}
		int wanted = (int)((long)sampleRate * Math.max(bufferMs, 0) / 1000L) * channelCount * (bitDepth / 8);
		AudioTrack t;
		try {
			t = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask, encoding, Math.max(minSize, wanted), AudioTrack.MODE_STREAM);
			if (t.getState() != AudioTrack.STATE_INITIALIZED) {
				t.release();
				return false;
			}
		} catch (Throwable t1) {
			LogKt.logError("Failed to open the audio output (" + sampleRate + " Hz)", t1);
			return false;
		}
		track = t;
		framesWritten = 0;
		applyVolume();
		running = true;
		synchronized (this) {
			worker = new Thread("direct playback") {
				@Override
				public void run() {
					play(t);
				}
			};
			// The source asks for playback with start once it has heard onResume (which follows configure).
			if (startRequested) {
				startRequested = false;
				worker.start();
			}
		}
		return true;
	}

	private void play(AudioTrack t) {
		boolean failed = false;
		AudioFrameSource frameSource = source;
		try {
			t.play();
			// The source hears that playback has begun through clearBuffers.
			if (frameSource != null) {
				frameSource.clearBuffers();
			}
			while (running && frameSource != null) {
				if (bitDepth == 8) {
					byte[] data = frameSource.takeBytes();
					if (data == null) break;
					if (t.write(data, 0, data.length) < 0) {
						failed = true;
						break;
					}
					framesWritten += data.length / channelCount;
				} else {
					short[] samples = frameSource.takeSamples();
					if (samples == null) break;
					if (t.write(samples, 0, samples.length) < 0) {
						failed = true;
						break;
					}
					framesWritten += samples.length / channelCount;
					AudioEventListener l = callback;
					if (l != null) {
						l.onEvent(getPosition(), callbackSource);
					}
				}
			}
		} catch (Throwable e) {
			LogKt.logError("Audio playback failed", e);
			failed = true;
		}
		// A worker that a later configure replaced (its track released) tells the source nothing: it feeds the new one.
		if (frameSource != null && t == track) {
			if (failed) {
				frameSource.stopBuffering();
			} else {
				frameSource.flushBuffers();
			}
		}
	}

	private void applyVolume() {
		AudioTrack t = track;
		if (t == null) return;
		float level = muted ? 0f : (float)Math.max(0.0, Math.min(1.0, volume));
		try {
			t.setStereoVolume(level, level);
		} catch (Throwable ignored) {
		}
	}

	@Override
	public void setBufferSize(int value) {
		bufferMs = value;
	}

	@Override
	public void reset() {
		stop();
		source = null;
	}

	@Override
	public synchronized void start() {
		Thread w = worker;
		if (w == null || w.getState() == Thread.State.NEW) {
			startRequested = w == null;
			if (w != null) {
				w.start();
			}
			return;
		}
		AudioTrack t = track;
		if (t != null) {
			try {
				t.play();
			} catch (Throwable ignored) {
			}
		}
	}

	@Override
	public void stop() {
		running = false;
		Thread w = worker;
		worker = null;
		if (w != null && w != Thread.currentThread()) {
			try {
				w.join(1000);
			} catch (InterruptedException ignored) {
			}
		}
		AudioTrack t = track;
		track = null;
		if (t != null) {
			try {
				t.stop();
			} catch (Throwable ignored) {
			}
			t.release();
		}
	}
}
