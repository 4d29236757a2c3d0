package com.seldezo.platform.audio;

import app.audio.events.SortableName;
import app.audio.stream.AudioDataSink;
import app.audio.stream.AudioSource;
import app.text.TextBuilders;
import com.seldezo.core.AudioUtils;
import com.seldezo.core.LogSink;
import com.seldezo.core.LogWriter;

/**
 * An audio source that encodes samples delivered by a microphone or wearable recorder.
 */
public abstract class AbstractRecorder implements
	AudioSource,
	AudioEventListener {

	@Override
	public AudioListenerRegistry createDecoder(SortableName audioSource) {
		if (audioSource == null) {

			// No audio source, use the microphone.
			if (logger != null) {
				logger.logWarning("Creating microphone recorder");
			}
			// This replaces any existing recorder and does not subscribe to it, unlike attach().
			MicrophoneRecorder microphoneRecorder = new MicrophoneRecorder();
			microphoneRecorder.logger = logger;
			microphoneRecorder.config = config;
			recorder = microphoneRecorder;
		} else {

			// External audio device is specified.
			if (logger != null) {
				logger.logWarning("Creating wearable recorder");
			}
			recorder = new WearableRecorder(audioSource);
		}
		return recorder;
	}

	/**
	 * Applies the specified gain.
	 * @param gain Gain in decibels.
	 * @param force Not used.
	 * @return Always <i>true</i>.
	 */
	@Override
	public boolean isEnabledFor(int gain, boolean force) {
		this.gainDb = gain;
		// Converts decibels to a linear factor, 10^(dB/20): 0 dB gives 1.0, 6 dB about 1.995, -20
		// dB gives 0.1.
		this.gain = Math.pow(10, (double)gainDb / 20.0);
		return true;
	}

	/**
	 * Returns the number of packets per second.
	 * @return Packets per second under the current configuration, or 0 if the packet length is unknown.
	 */
	@Override
	public int getLength() {
		int bps = getBitsPerSample();
		// Packet length in ms turned into packets per second with integer division: a 60 ms packet
		// gives 16. A zero length returns 0 rather than dividing by zero.
		return bps > 0 ? (1000 / bps) : 0;
	}

	/**
	 * Checks whether the audio source has been started.
	 * @return <i>True</i> to indicate that the audio source is recording.
	 */
	@Override
	public boolean isEnabled() {
		return recording;
	}

	/**
	 * Returns the recorder's current value scaled by the current gain.
	 * @return Scaled value, or 0 if there is no recorder.
	 */
	@Override
	public int getSampleRate() {
		int size = 0;
		if (recorder != null) {
			// The buffer size is scaled by the linear gain and truncated toward zero.
			size = (int)(recorder.getBufferSize() * gain);
		}
		return size;
	}

	/**
	 * Returns the current sample rate.
	 * @return Current sample rate.
	 */
	@Override
	public int getChannels() {
		return sampleRate;
	}

	@Override
	public void onStart() {
		sink.onCancel();
	}

	@Override
	public void onStop() {
		sink.onComplete();
	}

	/**
	 * Creates a recorder for the given audio source unless one is already set, and subscribes to it.
	 */
	@Override
	public void attach(SortableName audioSource) {
		// An existing recorder is kept, audioSource is ignored, and no listener is added again.
		if (recorder != null) {
			if (logger != null) {
				logger.logWarning("Using vat recorder");
			}
			return;
		}
		if (audioSource == null) {

			// No audio source, use the microphone.
			if (logger != null) {
				logger.logWarning("Creating microphone recorder");
			}
			MicrophoneRecorder microphoneRecorder = new MicrophoneRecorder();
			microphoneRecorder.logger = logger;
			microphoneRecorder.config = config;
			recorder = microphoneRecorder;
		} else {

			// External audio device is specified.
			if (logger != null) {
				logger.logWarning("Creating wearable recorder");
			}
			recorder = new WearableRecorder(audioSource);
		}
		// Only a newly created recorder gets this listener.
		recorder.addListener(this);
	}

	/**
	 * Sample rate change callback.
	 */
	@Override
	public void onProgress(int sampleRate) {
		this.sampleRate = sampleRate;
		sink.onFlush();
	}

	/**
	 * Recorder failure callback.
	 */
	@Override
	public void onError() {
		if (logger != null) {
			logger.logDebug(TextBuilders.newBuilderWith("Failed to start recorder (")
				.append(getName()).append(", ").append(sampleRate).append(" Hz; ")
				.append(framesPerPacket).append(" frames/packet); frame size ")
				.append(getBufferSize()).append(" ms")
				.toString());
		}
		sink.onCancel();
	}

	/**
	 * Audio frame callback.
	 */
	@Override
	public void onData(short[] samples) {

		// If the stream was not started yet, accumulate the samples until
		// requested to start
		synchronized (lock) {
			// Until start() sets primed, frames are only appended to the backlog and nothing is
			// encoded.
			if (!primed) {
				pendingSamples = AudioUtils.concatShorts(pendingSamples, samples);
				return;
			}
		}

		// Skip the frame when no channels are configured
		if (channelCount < 1) {
			return;
		}

		// Process samples
		short[] source = null;
		// The backlog is taken and cleared in one locked step, so a concurrent onData cannot send
		// it twice.
		synchronized (lock) {
			source = pendingSamples;
			pendingSamples = null;
		}
		if (source != null) {
			int duration = getBufferSize();
			// Samples per frame: 16000 Hz and 20 ms give 16 * 20 = 320. The per-ms rate uses
			// integer division, so 44100 Hz counts as 44.
			int len = (sampleRate / 1000) * duration;
			int rem = source.length % len;
			if (rem > 0) {
				// Leading silence pads the backlog to whole frames: 700 samples with len 320
				// leaves rem 60, so 260 zeros make 960, or three frames.
				source = AudioUtils.concatShorts(new short[len - rem], source);
			}
			while (source != null) {
				if (source.length >= len) {
					short[] s1 = AudioUtils.copyShortRange(source, 0, len);
					source = AudioUtils.copyShortRange(source, len, source.length - len);
					if (s1 != null) {
						encodeAndSend(s1);
					}
					if ((source == null) || (source.length == 0)) {
						break;
					}
				} else {
					break;
				}
			}
		}
		// The live frame goes out after the backlog, so audio order is preserved.
		encodeAndSend(samples);
	}

	/**
	 * Method to send current audio frame through the encoder.
	 * @param samples Samples from recording device.
	 */
	private void encodeAndSend(short[] samples) {
		try {
			byte[] b = encode(channelCount, samples, gainDb);
			if (b != null) {
				sink.onData(b, 0, b.length);
			}
		} catch (Throwable e) {
			// Any failure while encoding drops this frame and ends the stream.
			sink.onFinish();
		}
	}

	/**
	 * End of stream callback.
	 */
	@Override
	public void onEnd() {
		sink.onReady();
	}

	/**
	 * Applies the recorder's current rate when samples were supplied through {@link #processSamples(short[])}.
	 */
	protected void applySampleRate() {
		if (!playing) {
			return;
		}
		// This does nothing unless processSamples() has run.
		onProgress(recorder.getChannelCount());
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Properties and methods
	// -----------------------------------------------------------------------------------------------------------------

	protected AudioListenerRegistry recorder;

	/**
	 * Linear gain derived from {@code gainDb}.
	 */
	protected double gain = 1.0;

	/**
	 * Gain in decibels.
	 */
	protected int gainDb;

	/**
	 * Logger for tracking activity of the recorder.
	 */
	protected LogWriter logger;

	/**
	 * Settings passed to the microphone recorder.
	 */
	protected LogSink config;

	/**
	 * Audio stream to deliver the encoded frames to.
	 */
	protected AudioDataSink sink;

	protected int sampleRate;

	protected int channelCount;

	protected int framesPerPacket;

	protected int frameCount;

	protected boolean active;

	protected boolean recording;

	/**
	 * Guards the pending samples and the started flag.
	 */
	private final Object lock = new Object();

	/**
	 * Set once samples have been supplied through {@link #processSamples(short[])}.
	 */
	private boolean playing;

	private short[] pendingSamples;

	/**
	 * Set when recording starts; until then incoming samples are buffered in {@code pendingSamples}.
	 */
	private boolean primed;

	// region Audio encoding

	/**
	 * Encodes a set of samples.
	 * @param channelCount Number of input channels.
	 * @param buffer Set of 16-bit audio samples.
	 * @param gain Gain in decibels.
	 * @return Encoded data, or {@code null} if there is nothing to send.
	 */
	protected abstract byte[] encode(int channelCount, short[] buffer, int gain);

	/**
	 * @return Always {@code null}.
	 */
	@Override
	public byte[] getData() {
		return null;
	}

	/**
	 * Sets the number of frames in one packet, limited to the range 1..10.
	 */
	public void setFramesPerPacket(int value) {
		// Clamped to 1..10: 0 becomes 1 and 15 becomes 10.
		if (value < 1) {
			value = 1;
		} else if (value > 10) {
			value = 10;
		}
		framesPerPacket = value;
	}

	/**
	 * Starts recording. If samples were supplied through {@link #processSamples(short[])}, the sink is notified
	 * instead of starting the recorder.
	 */
	@Override
	public void start() {
		// Without a recorder nothing starts and primed stays false.
		if (recorder == null) {
			return;
		}

		synchronized (lock) {
			// Primed is set before capture starts, so the first live frames are encoded instead of
			// buffered.
			primed = true;
		}
		if (playing) {
			sink.onReady();
		} else {
			recorder.startCapture();
		}
	}

	// endregion Audio encoding

	/**
	 * Returns packet length in milliseconds.
	 * @return Frame length in milliseconds multiplied by the number of frames per packet.
	 */
	@Override
	public int getBitsPerSample() {
		// A 20 ms frame with 3 frames per packet gives 60 ms.
		return getBufferSize() * framesPerPacket;
	}

	@Override
	public String toString() {
		int bps = getBitsPerSample();
		return TextBuilders.appendIntAndString(
				new StringBuilder().append(getName())
					.append(", ").append(sampleRate).append(" Hz, "),
				(bps > 0 ? (1000 / bps) : 0),
				" packets/second");
	}
	
	@Override
	public void setSink(AudioDataSink sink) {
		this.sink = sink;
	}

	@Override
	public boolean isReady() {
		return this.active;
	}

	@Override
	public int getDelay() {
		// The long math keeps the product from overflowing. Samples per packet: 16000 * 3 * 20 /
		// 1000 = 960.
		return (int)((long)sampleRate * framesPerPacket * getBufferSize() / 1000L);
	}

	@Override
	public void processSamples(short[] samples) {
		if (recorder == null) {
			return;
		}
		synchronized (lock) {
			// This replaces, not appends to, any pending samples. They are sent on the first
			// onData after start().
			pendingSamples = samples;
		}
		playing = true;

		recorder.addListener(this);
	}

	@Override
	public void reset() {
		// After this, start() and processSamples() do nothing until a recorder is attached.
		recorder = null;
	}

	@Override
	public void onReady() {
	}
}
