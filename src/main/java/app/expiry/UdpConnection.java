package app.expiry;

import android.os.SystemClock;

import app.session.ObjectArrayList;
import app.session.StringUtils;

import com.seldezo.core.ServerAddress;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A request over the relay: each send goes out through RelayServer under this connection's call
 * id ("cid") and a fresh request id ("rid"), and the replies RelayServer matches to the call id
 * come back through onMessage. The retry count picks RelayServer's send mode (0 UDP, using TCP
 * only while switching; 1 UDP and TCP; 2 UDP only; 3 TCP only).
 */
public class UdpConnection extends BaseVoiceConnection implements VoiceListener {
	private static final AtomicInteger lastId = new AtomicInteger((int) (SystemClock.elapsedRealtime() & 0xffff));

	private final ArrayDeque<ProtocolParser> responses = new ArrayDeque<>();
	private ServerAddress[] destinations;
	private String callId;
	private int mode;
	private boolean connected;

	private static String nextId() {
		return Integer.toHexString(lastId.incrementAndGet());
	}

	public void setRetryCount(int mode) {
		this.mode = mode;
	}

	/**
	 * Answers a call the relay received: replies go to the given addresses under its call id.
	 */
	public void connectWithSession(ServerAddress[] destinations, String callId) {
		synchronized (this) {
			this.destinations = destinations;
			this.callId = callId;
			this.connected = true;
		}
		RelayServer.getInstance().addSession(callId, this, this.timeout);
	}

	@Override
	/** No address: the request goes to the supernode over the relay's TCP pipe (a send without destinations). */
	public int connect(ServerAddress address) {
		return connectTo(address == null ? new ServerAddress[0] : new ServerAddress[] {address});
	}

	/**
	 * Like connect, with each send going to every one of the addresses (ServerAddress items).
	 */
	public int connectAll(ObjectArrayList addresses) {
		int count = (addresses == null) ? 0 : addresses.size();
		if (count == 0) {
			return 2;
		}
		ServerAddress[] to = new ServerAddress[count];
		for (int i = 0; i < count; i++) {
			to[i] = (ServerAddress) addresses.get(i);
		}
		return connectTo(to);
	}

	private int connectTo(ServerAddress[] to) {
		String id;
		synchronized (this) {
			if (this.connected) {
				return 3;
			}
			this.destinations = to;
			id = this.callId = nextId();
		}
		if (!RelayServer.getInstance().addSession(id, this, this.timeout)) {
			this.errorMessage = "relay is not running";
			return 4;
		}
		synchronized (this) {
			this.connected = true;
		}
		return 0;
	}

	@Override
	public synchronized void disconnect() {
		this.connected = false;
		this.responses.clear();
	}

	@Override
	public synchronized boolean isConnected() {
		return this.connected;
	}

	@Override
	public void reset() {
		synchronized (this) {
			this.responses.clear();
			this.sendState = -1;
			this.receiveState = -1;
		}
	}

	@Override
	public String getProtocol() {
		return "udp";
	}

	@Override
	public synchronized String getRemoteAddress() {
		return this.destinations == null || this.destinations.length == 0 ? null : this.destinations[0].format(true);
	}

	@Override
	public String getStatusText() {
		return null;
	}

	@Override
	public boolean isSecure() {
		return false;
	}

	/**
	 * Sends an LT frame; returns 1 while RelayServer sends it, -1 for no data, 2 when not
	 * connected and 3 when RelayServer refuses it.
	 */
	@Override
	public int send(byte[] data) {
		if (data == null || data.length < 3) {
			return -1;
		}
		ServerAddress[] to;
		String id;
		synchronized (this) {
			if (!this.connected) {
				return 2;
			}
			to = this.destinations;
			id = this.callId;
			this.sendState = 1;
			this.sendStart = SystemClock.elapsedRealtime();
		}
		String requestId = nextId();
		// The frame's own "LT\n" is kept in front of the added call and request ids.
		byte[] ids = StringUtils.toUtf8Bytes("LT\ncid:" + id + "\nrid:" + requestId + "\n");
		byte[] frame = new byte[ids.length + data.length - 3];
		System.arraycopy(ids, 0, frame, 0, ids.length);
		System.arraycopy(data, 3, frame, ids.length, data.length - 3);
		if (!RelayServer.getInstance().queueSend(id, requestId, to, frame, this, this.timeout, this.mode)) {
			synchronized (this) {
				this.sendState = 3;
				this.errorMessage = "can't queue the send";
			}
			return 3;
		}
		return 1;
	}

	/**
	 * Hands the next reply to parser: 0 when one was given, 1 while waiting and 3 on a timeout.
	 */
	@Override
	public int receive(ProtocolParser parser) {
		if (parser == null) {
			return -1;
		}
		synchronized (this) {
			if (!this.connected) {
				return 2;
			}
			if (this.receiveState != 1) {
				this.receiveState = 1;
				this.receiveStart = SystemClock.elapsedRealtime();
			}
			ProtocolParser response = this.responses.poll();
			if (response != null) {
				parser.copyFrom(response);
				this.receiveState = 0;
				return 0;
			}
			if (SystemClock.elapsedRealtime() > this.receiveStart + this.timeout) {
				this.errorMessage = "timed out after " + this.timeout + " ms";
				this.receiveState = 3;
				return 3;
			}
			return 1;
		}
	}

	@Override
	public void onMessage(ProtocolParser parser) {
		synchronized (this) {
			this.responses.add(parser.copy());
		}
		reportTimeout();
	}

	/**
	 * A datagram under this call id: it is parsed as a frame and taken as a reply.
	 */
	@Override
	public void onAudio(Notice notice) {
		ProtocolParser parser = new ProtocolParser();
		parser.append2(notice.getData(), notice.getOffset(), notice.getLength());
		if (parser.isComplete()) {
			onMessage(parser);
		}
	}

	@Override
	public void onDone() {
		synchronized (this) {
			if (this.sendState == 1) {
				this.sendState = 0;
			}
		}
		reportTimeout();
	}

	@Override
	public void onError(int code) {
		synchronized (this) {
			this.errorMessage = "relay error " + code;
			this.sendState = 3;
			this.receiveState = 3;
		}
		reportTimeout();
	}

	@Override
	public void onProgress(int received) {
		synchronized (this) {
			this.receiveStart = SystemClock.elapsedRealtime();
		}
	}

	@Override
	public String toString() {
		return "UDP connection to " + getRemoteAddress();
	}
}
