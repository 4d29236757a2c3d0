/*
 * Repeats one audio payload to its recipients at 2-second intervals over a given total time, then
 * reports completion to its listener. prepare must run first: it sizes the repeat count, builds a
 * UDP peer per recipient when a local peer is given and sending is allowed, and builds a text
 * header listing media-channel recipients above priority 10 for the shared transport. A caller
 * then polls sendNextChunk, which writes only once the next send time has come, and isReadyToSend,
 * which turns true when the sender is inactive or about 2 s after the last repeat.
 */
package app.expiry;

import android.os.SystemClock;

import app.device.Clock;
import app.session.ObjectArrayList;
import app.text.TextBuilders;

import com.seldezo.core.AudioUtils;
import com.seldezo.core.ServerAddress;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.ObjectList;
import com.seldezo.platform.UdpSocketTransport;

import java.io.UnsupportedEncodingException;

class VoiceSender extends NamedEntry {
	private app.session.ObjectList recipients = null;
	private byte[] payload = null;
	private byte[] header = null;
	private Transport transport = null;
	private boolean active = false;
	private boolean chunkSent = false;
	private boolean finished;
	private long nextSendTime = 0;
	private int sendCount = 0;
	private int headerOffset = 0;
	private int maxSends = 0;
	private boolean noRecipients;

	public VoiceSender(VoiceListener listener, String callId, String fromId) {
		super(listener, callId, fromId);
	}

	public boolean isFinished() {
		return this.finished;
	}

	public boolean isReadyToSend() {
		if (!this.active) {
			return true;
		} else if (this.noRecipients && this.chunkSent) {
			return false;
		} else if (this.sendCount >= this.maxSends) {
			int v = Clock.NONE;
			return SystemClock.elapsedRealtime() > this.nextSendTime + 2000L;
		} else {
			return false;
		}
	}

	public void prepare(int timeMillis, byte[] mediaData, ServerAddress[] toAddresses, Transport transport, Peer local,
			boolean shouldSend, boolean mediaChannel) {
		if (timeMillis < 1) {
			timeMillis = 10000;
		}

		// Non-positive times mean 10000 ms; 10000 ms gives 5 repeats, 4999 gives 2, and anything
		// under 2000 gives 1.
		this.maxSends = timeMillis < 2000 ? 1 : timeMillis / 2000;
		int v = Clock.NONE;
		this.nextSendTime = SystemClock.elapsedRealtime();
		ObjectArrayList addresses = null;
		this.noRecipients = toAddresses == null || toAddresses.length == 0;
		// mediaData must not be null; an empty array stores neither payload nor transport, so
		// later chunks only count repeats.
		if (mediaData.length > 0) {
			this.payload = mediaData;
			this.transport = transport;
			if (toAddresses != null) {
				for (ServerAddress addr : toAddresses) {
					if (addr != null) {
						// Each recipient gets its own UdpSocketTransport over the local peer,
						// written to as a Peer in sendNextChunk.
						if (local != null && shouldSend) {
							UdpSocketTransport term = new UdpSocketTransport(local);
							term.enqueue(addr);
							if (this.recipients == null) {
								this.recipients = new ObjectList();
							}

							this.recipients.add(term);
						}

						if (mediaChannel && addr.getPriority() > 10) {
							if (addresses == null) {
								addresses = new ButtonList();
							}

							// Recipients sharing a host per the host comparator are listed once.
							AudioUtils.addIfAbsent(ServerAddress.getHostComparator(), addresses, addr);
						}
					}
				}

				if (addresses != null) {
					StringBuilder header = TextBuilders.concatThree("LT\n", "to", ":");

					for (int i = 0; i < addresses.size(); ++i) {
						if (i > 0) {
							header.append(",");
						}

						ServerAddress address = (ServerAddress) addresses.get(i);
						header.append(address.format(true));
					}

					header.append("\n");
					String text = header.toString();

					try {
						this.header = text.getBytes("UTF-8");
						// headerOffset 3 makes sendNextChunk drop the first three payload bytes
						// when it prepends this header.
						this.headerOffset = 3;
					} catch (UnsupportedEncodingException ignored) {
					}
				}
			}
		}

		if (this.recipients != null || transport != null) {
			this.active = true;
		}
		// Recipients given but none usable for UDP or the media header leave the sender inactive
		// even with a transport.
		if (toAddresses != null && toAddresses.length > 0 && this.recipients == null && addresses == null) {
			this.active = false;
		}

	}

	/**
	 * The listener's onDone runs at most once, however often finish is called.
	 */
	public void finish() {
		if (!this.finished) {
			this.finished = true;
			if (this.listener != null) {
				this.listener.onDone();
			}
		}

	}

	public void sendNextChunk() {
		if (this.active && this.sendCount < this.maxSends) {
			int v = Clock.NONE;
			long time = SystemClock.elapsedRealtime();
			if (this.nextSendTime <= time) {
				if (this.payload != null) {
					if (this.transport != null) {
						if (this.header != null) {
							// With a 20-byte header and a 100-byte payload the frame is 20 + 100 -
							// 3 = 117 bytes.
							byte[] arr = AudioUtils.allocateBytes(this.header.length + this.payload.length - this.headerOffset);
							System.arraycopy(this.header, 0, arr, 0, this.header.length);
							System.arraycopy(this.payload, this.headerOffset, arr, this.header.length,
									this.payload.length - this.headerOffset);
							// A failed transport write clears active and stops further repeats;
							// peer write results are not checked.
							this.active = this.active & this.transport.write(arr, 0, arr.length);
						} else if (this.recipients == null) {
							this.active = this.active & this.transport.write(this.payload, 0, this.payload.length);
						}
					}

					if (this.recipients != null) {
						for (int i = 0; i < this.recipients.size(); ++i) {
							Peer term = (Peer) this.recipients.get(i);
							if (term != null) {
								term.write(this.payload, 0, this.payload.length);
							}
						}
					}

					if (this.noRecipients) {
						this.finish();
					}
				}

				this.chunkSent = true;
				++this.sendCount;
				// The last repeat leaves nextSendTime unchanged, and isReadyToSend measures its 2
				// s wait from it.
				if (this.sendCount < this.maxSends) {
					this.nextSendTime = SystemClock.elapsedRealtime() + 2000L;
				}
			}
		}

	}
}
