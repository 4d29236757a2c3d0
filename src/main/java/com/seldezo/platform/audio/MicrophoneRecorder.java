package com.seldezo.platform.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import com.seldezo.core.LogSink;
import com.seldezo.core.LogWriter;

import java.util.ArrayList;

/**
 * Records 16-bit mono audio from the microphone. configure opens the input and starts capture; startCapture starts a
 * worker that reports the sample rate (onProgress) and then hands the listeners one chunk of
 * frameSize samples at a time (onData); a failed start or read is reported with onError, and
 * stopCapture ends with onReady.
 */
public class MicrophoneRecorder extends AudioListenerRegistry {
	LogWriter logger;
	LogSink config;

	private AudioRecord record;
	private Thread worker;
	private volatile boolean capturing;
	private int sampleRate;
	private int chunkSize;
	private volatile int level;
	private NoiseSuppressor noiseSuppressor;
	private AcousticEchoCanceler echoCanceler;
	private AutomaticGainControl gainControl;

	@Override
	public boolean configure(int sampleRate, int frameSize, boolean noiseSuppression, boolean echoCancellation, boolean gainControl) {
		if (sampleRate < 1 || frameSize < 1) {
			return false;
		}
		int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (minSize <= 0) {
			return false;
		}
		AudioRecord r;
		try {
			r = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, frameSize * 2 * 2));
			if (r.getState() != AudioRecord.STATE_INITIALIZED) {
				r.release();
				return false;
			}
		} catch (Throwable t) {
			if (logger != null) {
				logger.logError("Failed to open the microphone (" + sampleRate + " Hz)", t);
			}
			return false;
		}
		this.sampleRate = sampleRate;
		this.chunkSize = frameSize;
		this.record = r;
		int session = r.getAudioSessionId();
		try {
			if (noiseSuppression && NoiseSuppressor.isAvailable()) {
				noiseSuppressor = NoiseSuppressor.create(session);
			}
			if (echoCancellation && AcousticEchoCanceler.isAvailable()) {
				echoCanceler = AcousticEchoCanceler.create(session);
			}
			if (gainControl && AutomaticGainControl.isAvailable()) {
				this.gainControl = AutomaticGainControl.create(session);
			}
		} catch (Throwable t) {
			if (logger != null) {
				logger.logWarning("Failed to turn on the microphone effects (" + t.getMessage() + ")");
			}
		}
		// The encoders' isEnabledFor starts the recorder here; its frames wait in the backlog until start().
		startCapture();
		return true;
	}

	/**
	 * The last peak level, as a percentage of full scale.
	 */
	@Override
	public int getBufferSize() {
		return level;
	}

	@Override
	public int getChannelCount() {
		return sampleRate;
	}

	@Override
	public boolean isActive() {
		return capturing;
	}

	@Override
	public void startCapture() {
		final AudioRecord r = record;
		if (r == null || capturing) {
			return;
		}
		capturing = true;
		worker = new Thread("microphone record") {
			@Override
			public void run() {
				capture(r);
			}
		};
		worker.start();
	}

	private void capture(AudioRecord r) {
		ArrayList<AudioEventListener> listeners = copyListeners();
		try {
			r.startRecording();
			if (r.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				throw new IllegalStateException("recording did not start");
			}
		} catch (Throwable t) {
			capturing = false;
			if (logger != null) {
				logger.logError("Failed to start the microphone", t);
			}
			for (AudioEventListener listener : listeners) {
				listener.onError();
			}
			return;
		}
		for (AudioEventListener listener : listeners) {
			listener.onProgress(sampleRate);
		}
		while (capturing) {
			short[] chunk = new short[chunkSize];
			int filled = 0;
			while (capturing && filled < chunkSize) {
				int n = r.read(chunk, filled, chunkSize - filled);
				if (n < 0) {
					capturing = false;
					for (AudioEventListener listener : copyListeners()) {
						listener.onError();
					}
					return;
				}
				filled += n;
			}
			if (filled < chunkSize) {
				break;
			}
			int max = 0;
			for (short s : chunk) {
				max = Math.max(max, Math.abs((int)s));
			}
			level = (int)(100L * Math.min(max, 0x7fff) / 0x7fff);
			for (AudioEventListener listener : copyListeners()) {
				listener.onData(chunk);
			}
		}
	}

	@Override
	public void stopCapture() {
		capturing = false;
		Thread w = worker;
		worker = null;
		if (w != null && w != Thread.currentThread()) {
			try {
				w.join(1000);
			} catch (InterruptedException ignored) {
			}
		}
		AudioRecord r = record;
		record = null;
		if (r != null) {
			try {
				r.stop();
			} catch (Throwable ignored) {
			}
			r.release();
		}
		if (noiseSuppressor != null) {
			noiseSuppressor.release();
			noiseSuppressor = null;
		}
		if (echoCanceler != null) {
			echoCanceler.release();
			echoCanceler = null;
		}
		if (gainControl != null) {
			gainControl.release();
			gainControl = null;
		}
		for (AudioEventListener listener : copyListeners()) {
			listener.onReady();
		}
		clearListeners();
	}
}
