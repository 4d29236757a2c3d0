/*
 * Plays one history item's voice data through an AudioStream decoder, fed chunk by chunk from data
 * that HistoryManager delivers asynchronously. load binds an item and a decoder and, when asked to
 * start, enqueues a request. deliver then stores the chunks and starts decoding, after which the
 * stream callbacks (onResume, onRead, onEvent, onStop) drive playback while seekTo, pause and
 * resume reposition it. Boolean flags, mostly changed under the instance lock, record whether it
 * is waiting for data, suspended mid-seek, paused, halted or pending its first read. Stream
 * callbacks whose item is not the current one are ignored.
 */
package app.history;

import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.LogKt;
import com.seldezo.client.core.incoming.MessageEnvironment;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;
import com.seldezo.platform.audio.AudioSourceBase;

import app.audio.stream.AudioEventListener;
import app.audio.stream.AudioStream;
import app.audio.stream.AudioStreamListener;
import app.roster.ChannelUser;
import app.expiry.PacketBuilder;
import app.core.audio.AudioRouter;

import java.util.List;

public class HistoryPlayer implements AudioStreamListener, AudioEventListener, SendListener {

	/**
	 * Several of these are called while this player's lock is held, because seekTo, deliver, load,
	 * reset and onResume call them from synchronized code.
	 */
	public interface PlayerListener {
		void onStarted(AbstractItem current);

		void onBuffered(AbstractItem current);

		void onProgress(AbstractItem current);

		void onSeek(AbstractItem current, int position);

		void onStopped(AbstractItem current);

		void onFailed(AbstractItem current);

		void onFinished(AbstractItem current);
	}

	/**
	 * getIndex gives positions 0, 1 and 2, while the gain sent to the decoder comes from
	 * speedRatio.
	 */
	public enum PlaybackSpeed {
		SPEED_1,
		SPEED_1_25,
		SPEED_1_5,
		;

		public int getIndex() {
			switch (this) {
			case SPEED_1_25:
				return 1;
			case SPEED_1_5:
				return 2;
			default:
				return 0;
			}
		}
	}

	private final PlayerListener listener;

	private final ClientCore client;

	private PlaybackSpeed speed = PlaybackSpeed.SPEED_1;

	private AbstractItem current;

	private AudioStream decoder;

	/**
	 * The whole delivered buffer, which startDecoding and onStart pass to writeBuffer.
	 */
	private byte[] data;

	/**
	 * Per-packet slices that onRead hands out in order.
	 */
	private List<byte[]> chunks;

	/**
	 * Filler for null chunks, taken from the decoder's buffer at delivery, or an empty array when
	 * it has none.
	 */
	private byte[] silence;

	private boolean playing;

	private boolean paused;

	/**
	 * Set by onResume; until then resume restarts decoding instead of calling decoder.start.
	 */
	private boolean prepared;

	/**
	 * True from a start or seek until the next chunk is read, so isPlaying stays false and
	 * onBuffered fires once.
	 */
	private boolean pendingStart;

	/**
	 * True while a seek restarts the stream: onRead returns nothing and onStart writes the data
	 * again.
	 */
	private boolean suspended;

	/**
	 * Chunk index times chunkSize plus the stream's event time.
	 */
	private int playPosition;

	private int chunkIndex;

	// Chunk to continue from after a pause or a seek
	private int resumeChunk;

	/**
	 * packetSize from deliver; while it is 0, seekTo does not reposition.
	 */
	private int chunkSize;

	/**
	 * Whether acquireFocus ran without a later closeRoute; focused separately tracks runOnUi
	 * against runLater.
	 */
	private boolean audioFocus;

	private boolean focused;

	private boolean halted;

	/**
	 * Sender name of a PendingMessage; startDecoding asks the roster for its start position while
	 * not in the foreground.
	 */
	private String sourceName;

	/**
	 * Whether deliver starts decoding at once; a delivery with it false only sets it.
	 */
	private boolean autoStart;

	/**
	 * Set once data was requested; before that, seekTo and resume enqueue a request instead.
	 */
	private boolean started;

	/**
	 * True from the request until deliver, which blocks duplicate requests.
	 */
	private boolean waiting;

	/**
	 * Seek made before data arrived; deliver replays it only when it is above 0.
	 */
	private int pendingSeek;

	public HistoryPlayer(ClientCore client, PlayerListener listener) {
		this.client = client;
		this.listener = listener;
	}

	private double speedRatio(PlaybackSpeed speed) {
		switch (speed) {
		case SPEED_1_25:
			return 1.25;
		case SPEED_1_5:
			return 1.5;
		default:
			return 1;
		}
	}

	/**
	 * Resets state inside its own synchronized block, then stops the decoder and sends onProgress
	 * outside it; clearing, as used by reset, suppresses onProgress.
	 */
	private void stopPlayback(boolean clearing) {
		AudioStream d;
		AbstractItem c;
		boolean p;
		synchronized (this) {
			halted = true;
			d = decoder;
			c = current;
			if (c != null) {
				chunkIndex = 0;
				resumeChunk = 0;
				pendingSeek = 0;
				playPosition = 0;
				p = playing;
				playing = false;
				paused = false;
				pendingStart = false;
				waiting = false;
				prepared = false;
				setAudioFocus(false);
			} else {
				p = false;
			}
			suspended = false;
			pendingSeek = 0;
		}
		if (d != null) {
			d.stop();
		}
		if (p && !clearing) {
			listener.onProgress(c);
		}
	}

	/**
	 * acquireFocus and closeRoute run only when audioFocus changes, and runOnUi and runLater only
	 * when focused changes, so repeated calls do nothing. Without a router no flag changes.
	 */
	private void setAudioFocus(boolean acquireFocus) {
		AudioRouter router = Analytics.getAudioRouter();
		if (router == null) {
			return;
		}
		if (audioFocus != acquireFocus) {
			audioFocus = acquireFocus;
			if (acquireFocus) {
				router.acquireFocus();
			} else {
				router.closeRoute();
			}
		}
		if (acquireFocus && !focused) {
			focused = true;
			router.runOnUi(null);
		} else if (!acquireFocus && focused) {
			focused = false;
			router.runLater(null);
		}
	}

	/**
	 * Writes data from pos, which is 0 unless the background roster has a position for sourceName.
	 * The first time, the write is deferred to router.runOnUi and skipped if the decoder is active
	 * by then.
	 */
	private void startDecoding() {
		int pos = 0;
		String user = sourceName;
		MessageEnvironment env = AppGlobals.getRoster();
		if (user != null && env != null && !env.isForeground()) {
			pos = env.getUserPosition(user);
		}
		AudioRouter router = Analytics.getAudioRouter();
		if (!focused && router != null) {
			focused = true;
			final int pos2 = pos;
			router.runOnUi(new Runnable() {
				public void run() {
					synchronized (HistoryPlayer.this) {
						if (decoder != null) {
							if (!decoder.isActive()) {
								decoder.writeBuffer(data, pos2, false);
							}
						}
					}
				}
			});
		} else {
			AudioStream decoder = this.decoder;
			if (decoder != null) {
				decoder.writeBuffer(data, pos, false);
			}
		}
	}

	/**
	 * Maps position to a chunk in proportion to the length current.flag: with 200 chunks, length
	 * 10000 and position 2500, chunk = 50 and playPosition = 50*chunkSize. The long cast keeps the
	 * product from overflowing int.
	 */
	public void seekTo(int position) {
		synchronized (this) {
			if (started) {
				if (!waiting) {
					autoStart = true;
					int length = current.flag;
					if (chunks != null && chunks.size() > 0 && chunkSize > 0 && length > 0) {
						int chunk = (int) ((long) chunks.size() * position / length);
						if (chunk < 0) {
							chunk = 0;
						}
						synchronized (this) {
							// Acts only when the target differs from the chunk playing, or a start
							// is pending, or, while paused, from the saved resume chunk.
							if (!paused && (pendingStart || chunkIndex != chunk) || paused && resumeChunk != chunk) {
								if (chunk < chunks.size()) {
									this.resumeChunk = chunk;
									// When not paused the stream restarts: a playing decoder is
									// stopped so onStart rewrites the data, and an idle one starts
									// decoding. When paused only resumeChunk and playPosition
									// move.
									if (!paused) {
										this.suspended = true;
										if (this.playing) {
											AudioStream d = decoder;
											if (d != null) {
												d.stop();
											}
										} else {
											halted = false;
											startDecoding();
										}
										this.chunkIndex = chunk;
									}
									playPosition = chunk * chunkSize;
									listener.onSeek(current, playPosition);
								} else {
									// A target past the last chunk ends playback.
									stopPlayback(false);
								}
							}
						}
					} else {
						listener.onSeek(current, playPosition);
					}
				} else {
					listener.onSeek(current, playPosition);
				}
			} else {
				HistoryManager manager = client.getHistoryManager();
				if (manager != null && !waiting) {
					// deliver performs this seek once data arrives.
					this.pendingSeek = position;
					started = true;
					waiting = true;
					autoStart = true;
					manager.enqueueItemRequest(current, this);
				}
			}
		}
	}

	public synchronized void setSpeed(PlaybackSpeed value) {
		this.speed = value;
		AudioStream d = decoder;
		if (d != null) {
			d.setGain(speedRatio(value));
		}
	}

	@Override
	public boolean accept(AbstractItem item) {
		return current == item;
	}

	@Override
	public synchronized void deliver(AbstractItem item, byte[] data, int packetSize, List<byte[]> chunks) {
		if (current == item) {
			AudioStream d = decoder;
			if (d != null && current == item) {
				waiting = false;
				halted = false;
				d.setTimeout(packetSize);
				chunkSize = packetSize;
				byte[] buffer = d.getBuffer();
				silence = (buffer != null ? buffer : new byte[0]);
				this.data = data;
				this.chunks = chunks;
				if (autoStart) {
					int pending = pendingSeek;
					if (pending > 0) {
						pendingSeek = 0;
						seekTo(pending);
					} else {
						startDecoding();
					}
				} else {
					autoStart = true;
				}
			} else {
				stopPlayback(false);
				listener.onFailed(item);
			}
		}
	}

	@Override
	public void onEvent(int time, Object item) {
		if (!suspended && playing && item == current) {
			// Example: resumeChunk 50, chunkSize 320 and time 100 give 16100.
			playPosition = chunkSize * resumeChunk + time;
			listener.onSeek(current, playPosition);
		}
	}

	@Override
	public void onStart(AudioStream stream, Object item) {
		if (item == current && stream == decoder) {
			// During a seek the data is written again; any other start report while not paused
			// ends playback.
			if (suspended) {
				int pos = 0;
				String user = sourceName;
				MessageEnvironment env = AppGlobals.getRoster();
				if (user != null && env != null && !env.isForeground()) {
					pos = env.getUserPosition(user);
				}
				stream.writeBuffer(data, pos, false);
			} else if (!paused) {
				stopPlayback(false);
			}
		}
	}

	@Override
	public byte[] onRead(AudioStream stream, Object item) {
		if ((item != current) || (stream != decoder)) {
			return null;
		}
		AbstractItem c = (AbstractItem) item;
		boolean notify = false;
		// null also when a seek is suspending playback or every chunk has been read.
		if (halted || suspended) {
			return null;
		}
		byte[] d = null;
		synchronized (this) {
			if (pendingStart) {
				pendingStart = false;
				notify = true;
			}
			List<byte[]> chunks = this.chunks;
			if (chunks != null && this.chunkIndex >= 0 && chunks.size() > this.chunkIndex) {
				d = chunks.get(this.chunkIndex);
				if (d == null) {
					d = silence;
				}
				this.chunkIndex++;
			}
		}
		// onBuffered is sent outside the lock.
		if (notify) {
			listener.onBuffered(c);
		}
		return d;
	}

	public boolean hasChunks() {
		return current != null && chunks != null && chunks.size() > 0;
	}

	@Override
	public void onStop(AudioStream stream, Object item) {
		if ((item == current) && (stream == decoder)) {
			stopPlayback(false);
		}
	}

	@Override
	public void onError(AudioStream stream, Object item) {
		if ((item == current) && (stream == decoder)) {
			stopPlayback(false);
			listener.onFailed(current);
		}
	}

	@Override
	public void onPause(AudioStream stream, Object item) {
		if ((item == current) && (stream == decoder) && pendingStart) {
			pendingStart = false;
			listener.onBuffered((AbstractItem) item);
		}
	}

	@Override
	public void onResume(AudioStream stream, Object item) {
		synchronized (this) {
			if ((item == current) && (stream == decoder)) {
				String s = current.url;
				if (s == null) {
					s = current.name;
				}
				if (s != null) {
					((AudioSourceBase) stream).setName(s);
				}
				prepared = true;
				listener.onStarted(current);
				// When readiness follows a seek, rewinds to resumeChunk before resume starts the
				// decoder.
				if (suspended) {
					this.chunkIndex = resumeChunk;
					this.pendingStart = true;
				}
				suspended = false;
				resume();
			}
		}
	}

	/**
	 * Stops without onProgress, clears the item's seen mark and detaches and drops the decoder, so
	 * load always builds a new one; ends with onFinished(null).
	 */
	public synchronized void reset() {
		AudioStream d = decoder;
		AbstractItem c = current;
		stopPlayback(true);
		if (c != null) {
			c.seen = false;
		}
		current = null;
		if (d != null) {
			d.setEventHandler(null);
			d.setCallback(null, null);
			decoder = null;
		}
		chunks = null;
		silence = null;
		data = null;
		playing = false;
		paused = false;
		prepared = false;
		pendingStart = false;
		suspended = false;
		playPosition = 0;
		chunkIndex = 0;
		chunkSize = 0;
		audioFocus = false;
		autoStart = false;
		sourceName = null;
		started = false;
		waiting = false;
		pendingSeek = 0;
		setAudioFocus(false);
		if (listener != null) {
			listener.onFinished(null);
		}
	}

	public synchronized void load(final AbstractItem item, boolean start) {
		reset();
		autoStart = start;
		// After reset current is null, so this returns only for a null item.
		if (item == null || current == item) {
			return;
		}
		item.seen = true;
		current = item;
		if (item instanceof PendingMessage) {
			ChannelUser source = ((PendingMessage) item).getFile();
			if (source != null) {
				sourceName = source.getName();
			} else {
				sourceName = ((PendingMessage) item).name;
			}
		} else {
			sourceName = null;
		}
		// A deleted item gets neither decoder nor request but still gets onFinished.
		if (!item.isDeleted()) {
			if (decoder == null) {
				String codec = item.getKey();
				decoder = Analytics.getAudioStreams().getChannel(PacketBuilder.codecFromName(codec));
				if (decoder == null) {
					LogKt.logWarning("(HISTORY) failed to create " + (ImageUtils.isEmpty(codec) ? "<unknown>" : codec) + " decoder");
					stopPlayback(false);
					// The failure is reported from a new thread rather than from inside this
					// synchronized call.
					new Thread(new Runnable() {
						public void run() {
							if (listener != null) {
								listener.onFailed(item);
							}
						}
					}).start();
					return;
				}
				decoder.setListener(null);
				decoder.setTag(item);
				decoder.setEventHandler(this);
				decoder.setCallback(this, item);
				decoder.setGain(speedRatio(speed));
			}
			HistoryManager manager = client.getHistoryManager();
			if (manager != null && start) {
				started = true;
				waiting = true;
				manager.enqueueItemRequest(item, this);
			}
		}
		listener.onFinished(item);
	}

	public AbstractItem getItem() {
		return current;
	}

	public int getLength() {
		return (current != null) ? current.flag : 0;
	}

	/**
	 * While data is pending, shows the requested seek instead of 0.
	 */
	public synchronized int getPlayPosition() {
		return waiting ? pendingSeek : playPosition;
	}

	public boolean hasItem() {
		return current != null;
	}

	public boolean isPendingStart() {
		return pendingStart || waiting;
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isPlaying() {
		return playing && !pendingStart;
	}

	public boolean isBuffering() {
		return suspended || waiting;
	}

	/**
	 * Acts only while playing: saves chunkIndex into resumeChunk, stops the decoder outside the
	 * lock and sends onStopped.
	 */
	public void pause() {
		AudioStream d = null;
		AbstractItem c = null;
		boolean handlePause = false;
		synchronized (this) {
			if (!paused && playing) {
				paused = true;
				halted = true;
				autoStart = true;
				d = decoder;
				c = current;
				if (c != null) {
					resumeChunk = chunkIndex;
					chunkIndex = 0;
					playing = false;
					pendingStart = false;
					prepared = false;
					handlePause = true;
					setAudioFocus(false);
				}
				suspended = false;
			}
		}
		if (d != null) {
			d.stop();
		}
		if (handlePause) {
			listener.onStopped(c);
		}
	}

	public void resume() {
		if (started) {
			// Paused: seeks back to playPosition, which restarts the stream.
			if (paused) {
				autoStart = true;
				LogKt.logVerbose("Resuming from " + playPosition);
				paused = false;
				pendingStart = true;
				seekTo(playPosition);
				return;
			}
			synchronized (this) {
				if (decoder != null) {
					halted = false;
					autoStart = true;
					// Not prepared yet means onResume has not run, so decoding starts from the
					// data instead.
					if (!prepared) {
						startDecoding();
					} else {
						playing = true;
						setAudioFocus(true);
						if (!suspended) {
							pendingStart = true;
						}
						paused = false;
						suspended = false;
						decoder.start();
					}
				}
			}
		} else {
			// Never started: requests data once, unless a request is outstanding.
			HistoryManager manager = client.getHistoryManager();
			if (manager != null) {
				synchronized (this) {
					if (!waiting) {
						started = true;
						autoStart = true;
						waiting = true;
						manager.enqueueItemRequest(current, this);
						listener.onFinished(current);
					}
				}
			}
		}

	}
}
