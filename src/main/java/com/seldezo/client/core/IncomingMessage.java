/*
 * Receives one incoming audio message packet by packet, stores the packets in the inherited chunks
 * list by sequence index, and hands them to a decoder when it asks. configure must run first: it
 * finds or creates the history record, attaches the decipher, and sets the codec, packet duration
 * and jitter buffer. onPacket fills gaps with null slots, deciphers, updates loss and bitrate
 * counters and, through the jitter buffer, tells the talk state when the message is ready.
 * startPlaying creates the decoder, whose callbacks pull chunks through onRead. finish wakes any
 * blocked reader, notifies the sender and saves the record.
 */
package com.seldezo.client.core;

import android.os.SystemClock;

import app.audio.events.SortableName;
import app.audio.stream.AudioStream;
import app.audio.stream.AudioStreamListener;
import app.audio.stream.JitterBuffer;
import app.chat.item.ChatItem;
import app.chat.item.RecentsManager;
import app.device.Clock;
import app.history.HistoryManager;
import app.history.ImageDiskCache;
import app.history.MessageItem;
import app.history.PendingMessage;
import app.history.RingBufferFile;
import app.core.audio.AudioRouter;
import app.core.audio.MessageHolder;
import app.roster.ChannelWithSettings;
import app.roster.ChannelUser;
import app.roster.Contact;
import app.roster.User;
import app.session.BooleanHolder;
import app.session.StringUtils;
import app.text.TextBuilders;
import app.transport.api.Channel;
import app.transport.api.Codec;
import chat.messages.ContactMessage;
import com.seldezo.client.core.incoming.MessageEnvironment;
import com.seldezo.core.AppState;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;
import com.seldezo.platform.audio.AudioSourceBase;

import java.util.List;

public class IncomingMessage extends OutgoingMessage implements AudioStreamListener, MessageHolder
{
	private ClientCore host;
	private String sessionUser;
	/**
	 * Bit set managed by addFlags and removeFlags, kept apart from the inherited flags that the
	 * constructor and setSequence set; isIdle is true only when it is zero.
	 */
	private int flags2;
	private ContactMessage messageRef;
	protected int codec;
	private AudioStream decoder;
	/**
	 * Index of the next chunk onRead hands to the decoder; stopPlayback and stopPlayer rewind it
	 * to 0.
	 */
	private int readIndex;
	/**
	 * Set by configure when the jitter buffer is short; while set, the decoder is not started on
	 * onResume but later, from onPacket or finish.
	 */
	private boolean playEarly;
	private JitterBuffer jitterBuffer;
	private byte[] silence;
	private boolean playing;
	private boolean started;
	private boolean finished;
	/**
	 * Set only when removeFlags actually cleared a bit; startPlaying then calls resetSeek, and
	 * addFlags and resetSeek clear it again.
	 */
	private boolean flagsChanged;
	private boolean prioritized;
	private boolean urgent;
	private boolean agc;
	private long lastActivity;
	private ChannelUser contact3;
	private boolean paused;
	private long lastPacketTime;
	private Channel decipher;
	private boolean startedEmpty;
	/**
	 * -1 means no seek position is set; startPlaying then starts from the jitter buffer's latest
	 * timestamp.
	 */
	private int seekIndex = -1;
	/**
	 * Sum of the sizes of packets that filled an empty slot; feeds the bitrate estimate in
	 * onPacket.
	 */
	private long lostBytes;
	/**
	 * Count of null slots: raised for each placeholder that onPacket adds and lowered when one is
	 * filled.
	 */
	private int lostPackets;
	private int bytesPerSecond;
	private TunnelPacket tunnel;
	/**
	 * Set by updateStatus (non-zero only for contacts of type 0); isBufferLow and finish test it.
	 */
	private int sizeLimit;
	private PendingMessage voiceMessage;
	private boolean readyToPlay;
	private HistoryManager messageStore;
	private String emergencyCode;
	private boolean isVoice;
	private boolean prefetch;
	private boolean preview;
	private boolean fresh;
	/**
	 * Subtracted from every packet index in onPacket, so slot 0 is the first packet of this
	 * message.
	 */
	private int baseIndex;
	private boolean muted;
	/**
	 * 15000 ms until the first packet arrives; onPacket lowers it to 10000 ms.
	 */
	private int timeoutMs = 15000;
	/**
	 * Guards the focus taken by acquireAudio and given back by releaseAudio, separately from this
	 * object's own lock.
	 */
	private final BooleanHolder decoderLock = new BooleanHolder();
	/**
	 * True while a task queued by runOnAudioThread waits on the router; releaseAudio cancels it.
	 */
	private boolean pendingAudioSink;
	private SortableName audioSink;
	private boolean stopped;
	private boolean aborted;

	/**
	 * Records the channel name and history manager current at creation; notifySender and
	 * updateStatus compare them later to tell whether the session has changed since.
	 */
	public IncomingMessage(ClientCore clientCore, int flags, ContactMessage message)
	{
		host = clientCore;
		this.flags = flags;
		sessionUser = host.getChannelName();
		messageStore = host.getHistoryManager();
		messageRef = message;
		AudioRouter router = Analytics.getAudioRouter();
		audioSink = (router != null) ? router.getCurrentItem() : null;
	}
	
	/**
	 * Clearing playEarly first means later onResume and onPacket calls start the decoder directly
	 * instead of waiting again.
	 */
	private synchronized void startPlayback()
	{
		playEarly = false;
		if (decoder != null)
			decoder.start();
	}
	
	/**
	 * Called by finish under this object's lock, so it needs the voiceMessage that configure sets.
	 * The sender gets the item only when the record is connected and locked and at least one
	 * packet arrived; otherwise, if the record has no file yet, the reason is only logged.
	 */
	private void notifySender()
	{
		if (voiceMessage.isConnected() && !chunks.isEmpty() && voiceMessage.isLocked())
		{
			// Notify only while the session that received the message is still current
			if (messageStore == host.getHistoryManager() && sessionUser.equals(host.getChannelName()))
			{
				if (contact != null)
					host.sendItem(contact, voiceMessage, 1, voiceMessage.getServerAddress(), voiceMessage.getId(), false);
			}
			else
				AppState.getLogger().logDebug("(VOICE) Unable to notify sender for item " + voiceMessage.getServerAddress() + " because session expired");
		}
		else if (voiceMessage.getFile() == null)
			AppState.getLogger().logDebug("(VOICE) Unable to notify sender for item " + voiceMessage.getServerAddress() + " with data size " + chunks.size() + " and status " + voiceMessage.getStatus());
	}
	
	/**
	 * Builds a channel from the connection and attaches the codec to it; a null codec clears the
	 * decipher. Packets stored before this call are deciphered in place so onRead sees plain data,
	 * while null slots stay null.
	 */
	private void setDecipher(Codec decipher)
	{
		Channel newDecipher = null;
		if (decipher != null)
		{
			newDecipher = Analytics.getConnection().getChannel();
			newDecipher.attach(decipher);
			if (!newDecipher.isReady())
				LogKt.logWarning("(MESSAGE) Broken audio decipher");
		}
		this.decipher = newDecipher;
		if (newDecipher != null)
		{
			for (int i = 0; i < chunks.size(); i++)
			{
				byte[] packet = chunks.get(i);
				if (packet != null)
					chunks.set(i, newDecipher.receive(packet, 0, packet.length));
			}
		}
	}

	/**
	 * Also clears flagsChanged, so a seek reset requested by an earlier removeFlags no longer
	 * happens.
	 */
	public void addFlags(int flags)
	{
		flagsChanged = false;
		flags2 |= flags;
	}

	/**
	 * Marks a change only when one of the bits was set: with flags2 of binary 101,
	 * removeFlags(binary 010) changes nothing.
	 */
	public void removeFlags(int flags)
	{
		if ((flags2 & flags) != 0)
		{
			flagsChanged = true;
			flags2 &= ~flags;
		}
	}

	/**
	 * Seeks to the newest received slot: with 12 chunks seekIndex becomes 11, with none it becomes
	 * 0. Does nothing once finished or while playing.
	 */
	public void resetSeek()
	{
		if (!finished && !playing)
		{
			flagsChanged = false;
			int index = chunks.size();
			seekIndex = (index > 0) ? index - 1 : 0;
		}
	}

	public ChannelUser getContact2()
	{
		return contact3;
	}

	public String getContactName()
	{
		return (contact3 != null) ? contact3.getName() : null;
	}

	public int getContactType()
	{
		return (contact3 != null) ? contact3.getRoles() : 0;
	}

	public boolean isIdle()
	{
		return (flags2 == 0);
	}

	/**
	 * With sizeLimit 20 this is true at 10 chunks or fewer; a sizeLimit of 0 makes it always
	 * false.
	 */
	public boolean isBufferLow()
	{
		return ((sizeLimit > 0) && (chunks.size() <= (sizeLimit / 2)));
	}

	public int getFlags()
	{
		return flags2;
	}

	public boolean isStartedEmpty()
	{
		return startedEmpty;
	}

	public String getLastActivity()
	{
		return emergencyCode;
	}

	public PendingMessage getVoiceMessage()
	{
		return voiceMessage;
	}

	public boolean isWithoutAudioSink()
	{
		return (audioSink == null);
	}

	public boolean isPreview()
	{
		return muted;
	}

	/**
	 * Integer percentage of slots still empty: 3 null slots out of 40 gives 7.
	 */
	public int getLossPercent()
	{
		int count = chunks.size();
		return ((count > 0) ? ((lostPackets * 100) / count) : 0);
	}

	public boolean isStarted()
	{
		return started;
	}

	/**
	 * For a channel contact this is the author stored in contact3; for a User contact it is the
	 * contact's own name; otherwise null.
	 */
	public String getSourceName()
	{
		if (contact != null)
		{
			if (contact instanceof ChannelWithSettings)
				return (contact3 != null) ? contact3.getName() : null;
			if (contact instanceof User)
				return contact.getName();
		}
		return null;
	}

	/**
	 * False when either message has no record yet, so two messages before configure never match.
	 */
	public boolean isSameMessage(IncomingMessage other)
	{
		MessageItem theirPd = other.voiceMessage;
		MessageItem myPd = voiceMessage;
		return ((theirPd != null) && (myPd != null) && theirPd.getId().equals(myPd.getId()));
	}

	public boolean isPlaying()
	{
		return playing;
	}
	
	public boolean hasFlag(int value)
	{
		return (flags2 & value) != 0;
	}
	
	/**
	 * The sender's stream ended (a pause leaves it open); a reason code other than 0 aborts the
	 * message.
	 */
	public synchronized void setStopped(boolean pause, int reasonCode)
	{
		stopped = !pause;
		aborted = reasonCode != 0;
	}

	/** True once the sender's stream has ended; playback may still go on. */
	public synchronized boolean isStopped()
	{
		return stopped;
	}

	public synchronized boolean isAborted()
	{
		return aborted;
	}

	/** True when playback of the message began. */
	public boolean isAccepted()
	{
		return started;
	}

	/** The contact the message came in on. */
	public String getRecipient()
	{
		return getContactName();
	}

	/**
	 * Gives back the audio route and any pending sink task before the parent releases its own
	 * state.
	 */
	@Override
	public void release()
	{
		releaseAudio();
		super.release();
	}

	public synchronized boolean isFinished()
	{
		return finished;
	}
	
	public boolean hasEmergency()
	{
		return !(ImageUtils.isEmpty(emergencyCode));
	}
	
	public boolean isLoaded()
	{
		return preview;
	}

	public boolean isPrioritized()
	{
		return prioritized;
	}

	public boolean isUrgent()
	{
		return urgent;
	}

	@Override
	public int getKind()
	{
		// Reads the field once, so a concurrent stopPlayback that nulls it cannot fall between the
		// check and the call.
		AudioStream decoder = this.decoder;
		return (decoder != null) ? decoder.getFrameCount() : 0;
	}

	public boolean isTunneled()
	{
		return paused;
	}

	public synchronized boolean isReadyToPlay()
	{
		return readyToPlay;
	}

	/**
	 * Measured on the elapsed-realtime clock: with the last packet at 100000 ms and a 10000 ms
	 * timeout, this turns true after 110000 ms and finishes the message while holding this
	 * object's lock.
	 */
	public synchronized boolean isIdleTooLong()
	{
		if (!finished && ((lastPacketTime + timeoutMs) < SystemClock.elapsedRealtime()))
		{
			LogKt.logVerbose("(MESSAGE) Incoming message from " + ((contact != null) ? contact.toString() : "<unknown>") + " is idle");
			finish();
			return true;
		}
		return false;
	}

	/**
	 * A message the history already held with audio (a resend of one received before).
	 */
	public boolean isOld()
	{
		return fresh && !startedEmpty;
	}

	/**
	 * No packet came within timeoutMs: too late to start playing. Unlike isIdleTooLong this
	 * finishes nothing.
	 */
	public synchronized boolean isExpired()
	{
		return !finished && ((lastPacketTime + timeoutMs) < SystemClock.elapsedRealtime());
	}

	public boolean isFresh()
	{
		return fresh;
	}
	
	/**
	 * When the source reports paused and the roster environment does not, the sender's gain is cut
	 * by 6 and floored at 0 (10 becomes 4, 4 becomes 0); a gain of 0 is left alone. A message that
	 * is playing is then reported stopped.
	 */
	@Override
	public void onStart(AudioStream source, Object tag)
	{
		String contactName = getSourceName();
		MessageEnvironment env = AppGlobals.getRoster();
		if ((contactName != null) && ((AudioSourceBase)source).isPaused() && (env != null) && !env.isPaused())
		{
			int gain = env.getUserPosition(contactName);
			LogKt.logVerbose("(MESSAGE) A message from " + contactName + " came overloaded.");
			if (gain > 0)
			{
				gain -= 6;
				gain = Math.max(0, gain);
				LogKt.logVerbose("(MESSAGE) Setting new gain to " + gain);
				host.setChannelVolume(contactName, gain);
			}
		}
		if (playing)
		{
			host.getTalkState().onMessageStopped(this);
		}
	}

	public boolean isSameSource(Contact other)
	{
		return other.isSameContact(contact);
	}

	/**
	 * Runs on the decoder's thread. It blocks while every received chunk has been read and
	 * playback continues; onPacket, finish and stopPlayer wake it with notifyAll. Once finished
	 * with nothing left it reports the end, and a null slot is played as the decoder's silence
	 * buffer.
	 */
	@Override
	public byte[] onRead(AudioStream source, Object tag)
	{
		boolean end = false;
		byte[] chunk = null;
		synchronized (this)
		{
			while ((readIndex >= chunks.size()) && playing)
			{
				if (!finished)
					try
					{
						// Effectively waits without a time limit; an interruption is swallowed and
						// the loop checks its conditions again.
						wait(Long.MAX_VALUE);
					}
					catch (Throwable ignored)
					{
					}
				else
				{
					end = true;
					break;
				}
			}
			if ((readIndex < chunks.size()) && playing && !end)
			{
				chunk = chunks.get(readIndex);
				if (chunk == null)
					chunk = silence;
				readIndex++;
			}
		}
		// After the stream ends or playback stops, the jitter buffer is resized unless the message
		// is prioritized; the chunk, possibly null, is returned either way.
		if ((!end && playing) || prioritized || (jitterBuffer == null))
			return chunk;
		jitterBuffer.resize();
		return chunk;
	}

	/**
	 * Only contacts of type 1 qualify: either the author is an admin, or the text compares equal
	 * to "admin" and a channel is set.
	 */
	public boolean isAdminMessage()
	{
		Contact contact = this.contact;
		if ((contact != null) && (contact.getType() == 1))
		{
			ChannelUser user = contact3;
			if (((user != null) && user.isAdmin()) || ((StringUtils.compareNullSafe(text, "admin") == 0) && (channel != null)))
				return true;
		}
		return false;
	}

	@Override
	public ContactMessage getMessage()
	{
		return messageRef;
	}

	/**
	 * Runs the same stop path as onError, then posts message code 33 to the host.
	 */
	@Override
	public void onStop(AudioStream source, Object tag)
	{
		onError(source, tag);
		TextBuilders.postIntMessage(33, host);
	}
	
	/**
	 * Called for each arriving packet. The lock covers storage, counters and readiness;
	 * onMessageReady is called only after the lock is released.
	 */
	public void onPacket(int index, byte[] data)
	{
		boolean start = false;
		synchronized (this)
		{
			// With baseIndex 100 a packet numbered 103 lands in slot 3; a negative result or null
			// data is dropped.
			index = index - baseIndex;
			timeoutMs = 10000;
			if ((index < 0) || (data == null))
				return;
			if (chunks.size() <= index)
			{
				if (chunks.isEmpty())
					host.onFirstPacket(this);
				// Pads the list up to the new index with null slots, each counted as lost: with 5
				// slots and index 8 it adds slots 5 to 8, four placeholders, and filling slot 8
				// below brings the net loss to 3.
				for (int i = index - chunks.size() + 1; i > 0; i--)
				{
					// The list never grows past 65535 slots; a packet that would need more is
					// dropped.
					if (chunks.size() >= 65535)
						return;
					lostPackets++;
					chunks.add(null);
				}
			}
			lastPacketTime = SystemClock.elapsedRealtime();
			if (decipher != null)
			{
				// Packets shorter than 3 bytes are not deciphered but stored as an empty array.
				if (data.length >= 3)
				{
					data = decipher.receive(data, 0, data.length);
					if (data == null)
						LogKt.logWarning("(MESSAGE) Broken audio packet (can't decipher)");
				}
				else
				{
					LogKt.logWarning("(MESSAGE) Short audio packet (" + data.length + " bytes)");
					data = new byte[0];
				}
			}
			if (chunks.get(index) == null)
			{
				lostPackets--;
				lostBytes += (data != null) ? data.length : 0;
			}
			// Estimates the received byte rate: with 20 ms packets, 50 slots, none lost and 5000
			// bytes, totalTime is 1000 and the rate is 5000*50*1000/1000/50 = 5000 bytes per
			// second.
			long totalTime = itemSize * chunks.size();
			if (totalTime > 0)
			{
				int realPackets = (chunks.size() - lostPackets);
				if (realPackets > 0)
					bytesPerSecond = (int)(lostBytes * chunks.size() * 1000L / totalTime / realPackets);
			}
			chunks.set(index, data);
			JitterBuffer jb = jitterBuffer;
			// Packets before the seek position do not feed the jitter buffer, so a resumed message
			// is timed only from where playback restarts.
			if ((jb != null) && (index >= seekIndex))
			{
				jb.update(lastPacketTime, index);
				if (contact != null)
				{
					// A stalled buffer makes the message ready the first time; if it is already
					// ready and playing early, the decoder is started now. Without a stall, an
					// early-play message becomes ready on its first packet.
					if (jb.isStalled())
					{
						if (!readyToPlay)
							start = true;
						else if (playEarly && playing)
						{
							LogKt.logVerbose("(MESSAGE) Start decoder now");
							startPlayback();
						}
					}
					else if (playEarly && !readyToPlay)
					{
						LogKt.logVerbose("(MESSAGE) Fire ready to play early");
						start = true;
					}
				}
			}
			if (start)
				readyToPlay = true;
			try
			{
				notifyAll();
			}
			catch (Throwable unused)
			{
			}
		}
		if (start)
		{
			host.getTalkState().onMessageReady(this);
		}
	}

	/**
	 * Milliseconds since the last onPause or resetPlayback plus the seek offset: with seekIndex
	 * 50, 20 ms packets and 300 ms elapsed it returns 1300. Zero without a decoder or before that
	 * timestamp is set.
	 */
	@Override
	public int getCount()
	{
		AudioStream decoder = this.decoder;
		if ((decoder != null) && (lastActivity > 0))
		{
			int ms = (int)(SystemClock.elapsedRealtime() - lastActivity);
			return ms + (((seekIndex > 0) ? itemSize * seekIndex : 0));
		}
		return 0;
	}
	
	/**
	 * Keeps the decoder field, so a later startPlaying reuses it instead of creating a new one;
	 * isTunneled reports the paused flag.
	 */
	public synchronized void pausePlayback()
	{
		if (decoder != null)
		{
			paused = true;
			decoder.release();
		}
	}

	@Override
	public void onError(AudioStream source, Object tag)
	{
		if (playing)
			host.getTalkState().onMessageStopped(this);
		stopPlayback();
	}
	
	/**
	 * A message without a contact is reported stopped at once. The seek reset must run before
	 * playing becomes true, because resetSeek does nothing while playing.
	 */
	public synchronized void startPlaying()
	{
		lastActivity = 0;
		paused = false;
		started = true;
		if (contact == null)
		{
			host.getTalkState().onMessageStopped(this);
			return;
		}
		if (flagsChanged)
			resetSeek();
		playing = true;
		if (decoder == null)
		{
			// The start slot is the jitter buffer's latest timestamp unless a seek position is
			// set; a negative value becomes 0.
			int index = (jitterBuffer != null) ? (int)jitterBuffer.getLatestTimestamp() : 0;
			if (seekIndex > -1)
				index = seekIndex;
			readIndex = (index > 0) ? index : 0;
			decoder = Analytics.getAudioStreams().getChannel(codec);
			if (decoder == null)
			{
				LogKt.logWarning("(MESSAGE) Failed to create " + Analytics.getAudioStreams().getStreamName(codec) + " decoder");
				playing = false;
				host.getTalkState().onMessageStopped(this);
				return;
			}
			decoder.setListener(audioSink);
			decoder.setEventHandler(this);
			decoder.setTimeout(itemSize);
			silence = decoder.getBuffer();
			if (silence == null)
				silence = new byte[0];
			String contactName = getSourceName();
			int gain = 0;
			MessageEnvironment env = AppGlobals.getRoster();
			// The roster supplies a gain for the sender only when it is not in the foreground;
			// otherwise the gain stays 0.
			if ((contactName != null) && (env != null) && !env.isForeground())
				gain = env.getUserPosition(contactName);
			LogKt.logVerbose("(MESSAGE) Playing " + (muted ? "muted" : "") + " message from " + contactName + " with gain " + gain);
			decoder.setMuted(muted);
			decoder.setLooping(agc);
			// Hands the codec header kept in payload to the decoder before any chunk is read.
			decoder.writeBuffer(payload, gain,
					AppGlobals.getConfig().getAudioLevelMeters().getValue());
		}
		// Restarting the clock keeps isExpired and isIdleTooLong from firing right after a late
		// start.
		lastPacketTime = SystemClock.elapsedRealtime();
		if (!finished)
			host.getTalkState().startCacheTimer();
	}
	
	/**
	 * Uses two locks: decoderLock for the focus that acquireAudio took, and this object's lock for
	 * a task queued by runOnAudioThread. Without a router it does nothing.
	 */
	public void releaseAudio()
	{
		AudioRouter router = Analytics.getAudioRouter();
		if (router == null)
			return;
		synchronized (decoderLock)
		{
			if (decoderLock.isEnabled())
			{
				router.closeRoute();
				decoderLock.setEnabled(false);
			}
		}
		synchronized (this)
		{
			if (pendingAudioSink)
			{
				pendingAudioSink = false;
				router.runLater(null);
			}
		}
	}

	@Override
	public void onPause(AudioStream source, Object tag)
	{
		// Timestamp that getCount measures played time from.
		lastActivity = SystemClock.elapsedRealtime();
	}

	/**
	 * Rewinds to slot 0 and restarts getCount's clock; paused is cleared even without a decoder.
	 */
	public synchronized void resetPlayback()
	{
		paused = false;
		if (decoder != null)
		{
			readIndex = 0;
			seekIndex = 0;
			lastActivity = SystemClock.elapsedRealtime();
			decoder.flush();
		}
	}

	/**
	 * Runs its work once, guarded by finished. Marks the jitter buffer ended so onRead can reach
	 * the end, and forces readiness for a message that never became ready so it still gets played.
	 */
	public void finish()
	{
		boolean finishing = false;
		synchronized (this)
		{
			if (!finished)
			{
				finished = true;
				finishing = true;
				if (jitterBuffer != null)
					jitterBuffer.markEnded();
				if ((contact != null) && !readyToPlay)
				{
					LogKt.logVerbose("(MESSAGE) Last chance message start");
					playEarly = false;
					readyToPlay = true;
					host.getTalkState().onMessageReady(this);
				}
				// Reached only when the message was ready before this call and still waits to play
				// early, since forcing readiness above clears playEarly.
				if (readyToPlay && playEarly)
				{
					LogKt.logVerbose("(MESSAGE) Last chance message start with early alert");
					startPlayback();
				}
				notifySender();
			}
		}
		if (finishing)
		{
			// The record is saved outside the lock with the codec name, header, chunks and packet
			// duration, and only when packets arrived or a size limit is set.
			if (voiceMessage != null)
			{
				voiceMessage.setComplete(false);
				voiceMessage.init(key, payload, chunks, itemSize);
				HistoryManager history = host.getHistoryManager();
				if ((history != null) && ((chunks.size() > 0) || (sizeLimit > 0)))
					history.saveItem(voiceMessage);
			}
			host.getTalkState().removeMessage(this);
			synchronized (this)
			{
				try
				{
					// Wakes a reader blocked in onRead, which now sees finished and reports the
					// end of the stream.
					notifyAll();
				}
				catch (Throwable ignored)
				{
				}
			}
		}
	}

	/**
	 * Names the source after the author, falling back to the contact. An early-play message waits
	 * for the jitter buffer unless it is already complete and playing; a message no longer playing
	 * stops the source.
	 */
	@Override
	public void onResume(AudioStream source, Object tag)
	{
		String name = ((contact3 != null) ? contact3.getName() : null);
		if (name == null)
			name = contact.getName();
		if (name != null)
			((AudioSourceBase)source).setName(name);
		if (playEarly)
		{
			LogKt.logVerbose("(MESSAGE) Decoder is ready. Playback will start later, when jitter buffer is filled");
			if (playing && finished)
			{
				LogKt.logVerbose("(MESSAGE) Message is complete. Start now");
				startPlayback();
			}
		}
		else if (playing)
			startPlayback();
		else if (source != null)
			source.stop();
	}
	
	/**
	 * Needs configure to have set contact and voiceMessage. Chooses status 6 for a voice message
	 * that is not locked for sending or whose buffer is low, else 0: with prefetch set, sizeLimit
	 * 20 and 8 chunks it picks 6. Only acts while the session from creation is still current.
	 */
	public void updateStatus(boolean isLockedForSend, int retryLimit)
	{
		prefetch = isLockedForSend;
		sizeLimit = (contact.getType() == 0) ? retryLimit : 0;
		if (messageStore == host.getHistoryManager() && sessionUser.equals(host.getChannelName()))
		{
			int status = (isVoice && (!prefetch || isBufferLow())) ? 6 : 0;
			RecentsManager chat = host.getMessages();
			ChatItem item = chat.findItem(contact, voiceMessage.getId());
			long time = Clock.getBaseTime();
			if (item != null)
			{
				int itemStatus = item.getStatus();
				// An item already at status 3 or 4 keeps it; otherwise the new status is written
				// only when it differs.
				if ((itemStatus != status) && (itemStatus != 3) && (itemStatus != 4))
					chat.updateStatus(contact, voiceMessage.getId(), status, time);
			}
			if (messageStore != null)
			{
				int messageStatus = voiceMessage.getStatus();
				if ((messageStatus != status) && (messageStatus != 3) && (messageStatus != 4))
					messageStore.updateStatus(voiceMessage, status, time);
			}
			else
				voiceMessage.setTimeFor(status, time);
		}
	}

	public boolean isVoice()
	{
		return isVoice;
	}

	public int getTimeoutMs()
	{
		return timeoutMs;
	}

	/**
	 * The packet id the message manager finds this message by (a tunnel's current sequence).
	 */
	public void setSequence(int value)
	{
		flags = value;
	}

	/**
	 * Offset that onPacket subtracts from incoming packet numbers.
	 */
	public void setBaseIndex(int value)
	{
		baseIndex = value;
	}

	/**
	 * Forwards the value to the live decoder's setPriority; with no decoder it is dropped.
	 */
	public void setDecoderGain(int gain)
	{
		AudioStream decoder = this.decoder;
		if (decoder != null)
			decoder.setPriority(gain);
	}

	public void setPreview(boolean value)
	{
		preview = value;
	}
	
	/**
	 * No-op when unchanged. A decoder created later picks the value up in startPlaying.
	 */
	public void setMuted(boolean value)
	{
		if (muted == value)
			return;
		muted = value;
		if (muted)
			LogKt.logVerbose("(MESSAGE) Mute this context");
		else
			LogKt.logVerbose("(MESSAGE) Unmute this context");
		AudioStream decoder = this.decoder;
		if (decoder != null)
			decoder.setMuted(muted);
	}

	public void setReadIndex(int value)
	{
		readIndex = value;
	}

	/**
	 * While receiving, it shows the codec and the packet rate, where 20 ms packets give 50 packets
	 * per second; once finished, it shows bits per second (bytesPerSecond times 8), the slot count
	 * and the loss percentage.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		if (decipher != null)
			sb.append("encrypted ");
		else
			sb.append("unencrypted ");
		if (tunnel != null)
			sb.append("tunneled ");
		if (!ImageUtils.isEmpty(emergencyCode))
			sb.append("emergency ");
		sb.append("message in [").append(flags).append("] from ");
		if (contact3 != null)
			sb.append(contact3).append(" in ");
		sb.append(contact);
		if (!ImageUtils.isEmpty(text))
			sb.append("/").append(text);
		if (channel != null)
			sb.append("/").append(channel);
		if (!finished)
		{
			sb.append(" (");
			sb.append(Analytics.getAudioStreams().getStreamName(codec));
			sb.append(", ");
			sb.append((itemSize > 0) ? 1000 / itemSize : 0);
			sb.append(" packets/second");
			if (agc)
				sb.append(", agc");
			sb.append(")");
		}
		else
		{
			sb.append(" (");
			sb.append(bytesPerSecond * 8);
			sb.append(" bps, ");
			sb.append(chunks.size());
			sb.append(" packets, loss rate ");
			int count = chunks.size();
			sb.append(((count > 0) ? ((lostPackets * 100) / count) : 0));
			sb.append("%)");
		}
		return sb.toString();
	}
	
	public void setSeekIndex(int index)
	{
		seekIndex = index;
	}

	public void setAgc(boolean value)
	{
		agc = value;
	}

	/**
	 * Runs the task at once when a sink is known, a task is already pending, or there is no
	 * router; the task must then be an AudioDeviceAcquiredTask. Otherwise it is queued on the
	 * router's UI side and marked pending until releaseAudio.
	 */
	public synchronized void runOnAudioThread(Runnable task)
	{
		AudioRouter router = Analytics.getAudioRouter();
		if ((audioSink != null) || pendingAudioSink || (router == null))
			((AudioDeviceAcquiredTask)task).run();
		else
		{
			pendingAudioSink = true;
			router.runOnUi(task);
		}
	}

	public synchronized void setDecoderPosition(int ms)
	{
		AudioStream decoder = this.decoder;
		if (decoder != null)
			decoder.setOffset(ms);
	}

	/**
	 * Takes focus only when no sink was found and only once, tracked by decoderLock; releaseAudio
	 * gives it back.
	 */
	public void acquireAudio()
	{
		AudioRouter router = Analytics.getAudioRouter();
		if ((audioSink != null) || (router == null))
			return;
		synchronized (decoderLock)
		{
			if (!decoderLock.isEnabled())
			{
				router.acquireFocus();
				decoderLock.setEnabled(true);
			}
		}
	}

	/**
	 * Needs configure to have created voiceMessage first.
	 */
	public void setSubject(String value)
	{
		voiceMessage.setLabel(value);
	}

	/**
	 * A text that goes with the subject labels the voice message in its place; null or empty
	 * (a voice message carries none) leaves the label as it is.
	 */
	public void setSubjectText(String value)
	{
		if (!ImageUtils.isEmpty(value))
			voiceMessage.setLabel(value);
	}

	/**
	 * Drops the decoder, and the decipher once the message has finished, and rewinds the read position.
	 */
	public synchronized void stopPlayback()
	{
		// Clears playing and wakes onRead before the decoder is stopped, so the decoder thread
		// does not stay blocked.
		stopPlayer(false);
		AudioStream decoder = this.decoder;
		if (decoder != null)
		{
			decoder.stop();
			this.decoder = null;
		}
		// The decipher is kept while the message is unfinished, because onPacket still needs it
		// for packets yet to come.
		if (finished)
			decipher = null;
		readIndex = 0;
		paused = false;
	}

	/**
	 * With reset, the current read position is saved as the seek position so a later startPlaying
	 * resumes there, and the decoder is stopped outside the lock. Without reset, only playing is
	 * cleared and readers are woken. Both paths give back the audio route.
	 */
	public void stopPlayer(boolean reset)
	{
		if (reset)
		{
			AudioStream decoder = null;
			synchronized (this)
			{
				if (playing)
				{
					seekIndex = readIndex;
					playing = false;
					decoder = this.decoder;
					if (decoder != null)
						this.decoder = null;
					readIndex = 0;
				}
			}
			if (decoder != null)
				decoder.stop();
		}
		else
		{
			synchronized (this)
			{
				playing = false;
				try
				{
					notifyAll();
				}
				catch (Throwable ignored)
				{
				}
			}
		}
		releaseAudio();
	}

	/**
	 * Must run before packets are played: it fills in the contact, record, decipher, codec and
	 * jitter buffer that the rest of the class reads. An existing history record is looked up only
	 * for voice messages from a contact of type 0 when a store exists.
	 */
	public synchronized void configure(ContactMessage cm, TunnelPacket tunnel)
	{
		contact.Contact contact = cm.getContact();
		ChannelUser contact2 = (ChannelUser) cm.getAuthorInfo();
		messageRef = cm;
		emergencyCode = cm.getContactName();
		isVoice = ((Contact)contact).hasVoiceMessages();
		this.tunnel = tunnel;
		int type = contact.getType();
		if ((messageStore != null) && isVoice && (type == 0))
		{
			long t = SystemClock.elapsedRealtime();
			voiceMessage = (PendingMessage)messageStore.requestMessage(contact.getName(), cm.getHash(), true);
			LogKt.logVerbose("(MESSAGE) Looking for existing voice message " + cm.getHash() + " took " + (SystemClock.elapsedRealtime() - t) + " ms");
		}
		if (voiceMessage != null)
		{
			// The message's priority value serves as the per-packet duration in ms (itemSize
			// below), so a stored duration of 3000 with 20 ms packets seeks to slot 60.
			if (cm.getPriority() > 0)
				seekIndex = voiceMessage.getDuration() / cm.getPriority();
			startedEmpty = voiceMessage.getStatus() == 0;
			voiceMessage = new WrappedVoiceMessage(voiceMessage);
			fresh = true;
		}
		else
		{
			voiceMessage = new BufferedVoiceMessage(HistoryManager.currentAccountId(), isVoice ? cm.getHash() : null, cm.getTimeMs(), contact);
			voiceMessage.setLocale(cm.getLocale());
			voiceMessage.setLabel(cm.getSubject());
		}
		voiceMessage.setComplete(true);
		// Set before the header is deciphered below, which needs it.
		setDecipher(cm.getKey());
		this.contact = (Contact)contact;
		if (contact instanceof ChannelWithSettings)
		{
			contact3 = contact2;
			text = cm.getChannel();
			channel = (ChannelUser)cm.getAuthor();
		}
		itemSize = cm.getPriority();
		codec = cm.getAttempts();
		key = Analytics.getAudioStreams().getStreamName(codec);
		byte[] packet = cm.getPayload();
		payload = ((decipher != null) && (packet != null) && (packet.length > 0)) ? decipher.receive(packet, 0, packet.length) : packet;
		// If deciphering the header fails, the raw header is used instead.
		if ((payload == null) && (packet != null) && (packet.length > 0) && (decipher != null))
		{
			LogKt.logWarning("(MESSAGE) Codec header is not encrypted");
			payload = packet;
		}
		if (cm.getStartMs() > 0)
			timestamp = cm.getStartMs();
		cm.getTimeMs();
		voiceMessage.setBackoffMillis(timestamp);
		voiceMessage.setNickname(this.contact.getGroupName());
		voiceMessage.setFavorite(this.contact instanceof ChannelWithSettings);
		voiceMessage.setSource(contact3);
		voiceMessage.setText(text);
		voiceMessage.setSubchannel((channel != null) ? channel.getName() : null);
		voiceMessage.setTimeFor(prefetch || !isVoice || startedEmpty ? 0 : 6, voiceMessage.getTimestamp());
		voiceMessage.setCaption(emergencyCode);
		prioritized = cm.isPrioritized();
		urgent = voiceMessage.isBusy();
		lastPacketTime = SystemClock.elapsedRealtime();
		String cacheId = contact.getId();
		// Channel messages get a jitter cache id per author, so each author's timing is tracked
		// separately.
		if ((contact instanceof ChannelWithSettings) && (contact2 != null))
			cacheId = cacheId.concat(contact2.getName());
		jitterBuffer = new JitterBuffer(cacheId, host.getRetryLimit(), cm.getPriority(), host.getClock());
		// A buffer already shorter than the stored packets is only logged. Otherwise, for a type 0
		// contact, a buffer under one second plays early: 40 slots of 20 ms is 800 ms.
		if (jitterBuffer.getBufferLength() < chunks.size())
			LogKt.logVerbose("(MESSAGE) Ready to play in configure: " + jitterBuffer.getBufferLength() + " vs " + chunks.size());
		else if ((contact.getType() == 0) && (jitterBuffer.getBufferLength() * cm.getPriority()) < 1000)
		{
			playEarly = true;
			LogKt.logVerbose("(MESSAGE) Short jitter buffer, play alert when first audio packet arrives");
		}
	}

	/**
	 * Queries the router again, so isWithoutAudioSink and runOnAudioThread see the current sink.
	 */
	public void refreshAudioSink()
	{
		AudioRouter router = Analytics.getAudioRouter();
		audioSink = (router != null) ? router.getCurrentItem() : null;
	}
	
	/**
	 * Record for a message the history did not hold yet; chunks and header stay in memory fields,
	 * and canRetry reports the flag set through setNotified.
	 */
	private static class BufferedVoiceMessage extends PendingMessage
	{
		private boolean complete;
		private List<byte[]> bufferedChunks;
		private byte[] bufferedPayload;
		private boolean notified;

		/**
		 * The key is the message hash for voice messages and null otherwise, as configure passes
		 * it.
		 */
		public BufferedVoiceMessage(String accountId, String key, long time, contact.Contact contact)
		{
			setSubtitle(accountId);
			setEmail(key);
			setState(contact, time);
		}

		@Override
		public boolean isComplete()
		{
			return complete;
		}

		@Override
		public void setComplete(boolean value)
		{
			complete = value;
		}
		
		@Override
		protected List<byte[]> getChunks()
		{
			return bufferedChunks;
		}

		@Override
		protected void setChunks(List<byte[]> chunks)
		{
			bufferedChunks = chunks;
		}

		@Override
		protected byte[] getPayload()
		{
			return bufferedPayload;
		}
		
		@Override
		protected void setPayload(byte[] payload)
		{
			bufferedPayload = payload;
		}

		@Override
		public boolean canRetry()
		{
			return notified;
		}

		public void setNotified(boolean value)
		{
			notified = value;
		}
	}
	
	/**
	 * Wraps a record the history already held: its fields are copied into the superclass, id,
	 * timestamp, label and other lookups delegate to the target, and chunk and header storage stay
	 * local. Status times and flushes go to both.
	 */
	private static class WrappedVoiceMessage extends PendingMessage
	{
		private PendingMessage target;
		private List<byte[]> wrappedChunks;
		private byte[] wrappedPayload;

		public WrappedVoiceMessage(PendingMessage target)
		{
			super(target.getTimestamp(), target.isOnline(), target.getId(), target.getKey(),
					target.getOffset(), target.getSpan(), target.getDuration(), target.getPrefix(),
					target.getUrl(), target.getDisplayName(), target.getFile());
			// The target is the record's asMessageItem view, which this wrapper also returns from
			// its own asMessageItem.
			this.target = (PendingMessage)target.asMessageItem();
		}

		@Override
		public boolean isHidden()
		{
			return false;
		}
		
		@Override
		public MessageItem asMessageItem()
		{
			return target;
		}
		
		@Override
		public boolean isConnected()
		{
			return target.isConnected();
		}
		
		@Override
		public void flushPending()
		{
			super.flushPending();
			target.flushPending();
		}

		@Override
		public boolean isSameItem(MessageItem other)
		{
			return (other == target) || super.isSameItem(other);
		}
		
		/**
		 * Copies this record's counters to the target after checking playability, so both agree.
		 */
		@Override
		public boolean canPlay(RingBufferFile files, ImageDiskCache images)
		{
			boolean can = super.canPlay(files, images);
			target.setCounters(span, offset, flag);
			return can;
		}

		@Override
		public void setTimeFor(int status, long time)
		{
			super.setTimeFor(status, time);
			target.setTimeFor(status, time);
		}
		
		@Override
		public long getTimestamp()
		{
			return target.getTimestamp();
		}
		
		@Override
		public int getFlag(int transceive)
		{
			return target.getFlag(transceive);
		}
		
		@Override
		protected List<byte[]> getChunks()
		{
			return wrappedChunks;
		}
		
		@Override
		protected void setChunks(List<byte[]> chunks)
		{
			wrappedChunks = chunks;
		}

		@Override
		protected byte[] getPayload()
		{
			return wrappedPayload;
		}
		
		@Override
		protected void setPayload(byte[] payload)
		{
			wrappedPayload = payload;
		}

		/**
		 * Resets the offset to 0 and passes the draft to the target, while the chunks stay on the
		 * wrapper.
		 */
		@Override
		public void init(String draft, byte[] payload, List<byte[]> chunks, int itemSize)
		{
			super.init(draft, payload, chunks, itemSize);
			offset = 0;
			target.setDraft(draft);
		}
		
		@Override
		public String getId()
		{
			return target.getId();
		}

		@Override
		public long getLength()
		{
			return target.getLength();
		}

		@Override
		public String getLabel()
		{
			return target.getLabel();
		}

		@Override
		public String getTextFor(int status)
		{
			return target.getTextFor(status);
		}
		
		@Override
		public long getPositionFor(int status)
		{
			return target.getPositionFor(status);
		}

		@Override
		public String getUsername()
		{
			return target.getUsername();
		}

		@Override
		public String getServerAddress()
		{
			return target.getServerAddress();
		}
	}
}
