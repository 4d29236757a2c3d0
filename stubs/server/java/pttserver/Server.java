// Stand-in for the app's server (not part of the app): a small push-to-talk server on 127.0.0.1.
package pttserver;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Speaks LT frames over TCP and UDP on one loopback port, and plain HTTP on the same TCP port
 * (told apart by the first bytes); each channel also has a port of its own, its "location", for
 * the commands that the client sends there without naming the channel. State is in memory; one
 * lock serialises all frames. Start: {@code new Server(accounts).start(0)} returns the port.
 */
public final class Server {
	static final String SN_NAME = "sn1";
	private static final int PROTOCOL = 2;
	/** The votes that a member may have on a channel's messages at a time ("votes" in its status: those not given yet). */
	static final int VOTES = 10;

	final Accounts accounts;
	private final KeyPair keys;
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final Map<String, String> cookies = new ConcurrentHashMap<>();
	private final Map<String, Conn> pipes = new ConcurrentHashMap<>();
	/** The members who disconnected a channel ("channel/user" keys) until they connect it again. */
	private final java.util.Set<String> disconnected = ConcurrentHashMap.newKeySet();
	private final Map<String, UdpPeer> udpPeers = new ConcurrentHashMap<>();
	private final Map<String, Voice> voices = new ConcurrentHashMap<>();
	/** Uploaded images (f: full, t: thumbnail) and voice messages' audio (m:), by id. */
	private final Map<String, byte[]> stored = new ConcurrentHashMap<>();
	private final Map<String, List<Map<String, Object>>> history = new ConcurrentHashMap<>();
	/** The votes on channels' messages (vote), by the channel's key and the message's server id ("ops/1013"): each voter's key, 1 a like, -1 an unlike. */
	public final Map<String, Map<String, Integer>> votes = new ConcurrentHashMap<>();
	/** The edit_list commands received (the user's lists: name, add, rem), oldest first. */
	public final List<Map<String, Object>> listEdits = new CopyOnWriteArrayList<>();
	/** The snka keep-alives that each user's sessions sent, by the user's name. */
	public final Map<String, Integer> keepAlives = new ConcurrentHashMap<>();
	/** The rlka keep-alives that each user's relay sent by UDP (and had echoed), by the user's name. */
	public final Map<String, Integer> relayKeepAlives = new ConcurrentHashMap<>();
	private final List<Conn> conns = new CopyOnWriteArrayList<>();
	private final AtomicInteger ids = new AtomicInteger(1000);
	private final List<Listener> listeners = new CopyOnWriteArrayList<>();
	private Listener main;
	private volatile boolean running;
	/** A pipe silent this long gets a clka, which makes the client send its snka at once. */
	volatile long clkaAfterMs = 60000;
	/** A UDP address counts as the user's for this long after its last rlka. */
	volatile long udpAliveMs = 120000;

	/**
	 * Where a user's relay keep-alives (rlka) come from; pushes go there when the session's pipe takes
	 * none. It lasts as long as the session: the pipe's end or the unsubscribe takes it and its cookie.
	 */
	private static final class UdpPeer {
		final SocketAddress address;
		final Listener via;
		volatile long seen = System.currentTimeMillis();
		/** The list version the client last heard of; a change goes out as an "AL " notice. */
		int seenVersion;

		UdpPeer(SocketAddress address, Listener via) {
			this.address = address;
			this.via = via;
		}
	}

	/** A voice message in flight: the sender's id is mapped to one the server hands out. */
	private static final class Voice {
		String from;
		String channel;
		int relayId;
		List<String> targets;
		Map<String, Object> start;
		int packets;
		Map<String, Object> answer;
		final java.io.ByteArrayOutputStream audio = new java.io.ByteArrayOutputStream();
	}

	/** One TCP connection; the user is set once a request names a valid token. */
	private final class Conn {
		final Socket socket;
		final OutputStream out;
		volatile String user;
		/** The list version the client last heard of on this pipe; -1 before the session subscribe. */
		volatile int seenVersion = -1;
		volatile long lastActivity = System.currentTimeMillis();

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		synchronized boolean send(Frame f) {
			try {
				out.write(f.toBytes());
				out.flush();
				return true;
			} catch (IOException e) {
				return false;
			}
		}
	}

	public Server(Accounts accounts) throws Exception {
		this.accounts = accounts;
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		keys = gen.generateKeyPair();
	}

	/** Binds TCP (and UDP on the same port) on 127.0.0.1; port 0 takes a free one. Each channel gets a port of its own too. */
	public synchronized int start(int port) throws IOException {
		running = true;
		main = listen(port, null);
		for (Accounts.Channel ch : accounts.channels.values()) {
			listen(0, ch);
		}
		daemon(this::clkaLoop, "ptt-clka");
		return main.port();
	}

	public int getPort() {
		return main.port();
	}

	public synchronized void stop() {
		running = false;
		for (Listener l : listeners) {
			try {
				l.tcp.close();
			} catch (IOException ignored) {
			}
			l.udp.close();
		}
		for (Conn c : conns) {
			try {
				c.socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		String file = args.length > 1 ? args[1] : "stubs/server/accounts.json";
		Server s = new Server(Accounts.load(Paths.get(file)));
		System.out.println("pttserver listening on 127.0.0.1:" + s.start(port));
		Thread.currentThread().join();
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	/** The address users and the server itself are reached at. */
	String address() {
		return "127.0.0.1:" + getPort();
	}

	/** A channel's location: the port that takes the channel's commands that name no recipient. */
	private String address(Accounts.Channel ch) {
		for (Listener l : listeners) {
			if (l.channel == ch) {
				// Priority 20: a location the supernode relays to (the app's senders name only locations above 10 in "to").
				return "127.0.0.1:" + l.port() + " 20";
			}
		}
		return address();
	}

	/** The channel whose location a frame relayed over the supernode pipe names in its "to" header, or null. */
	private Accounts.Channel channelAt(String to) {
		for (String a : to == null ? new String[0] : to.split(",")) {
			String hostPort = a.trim().split(" ")[0];
			for (Listener l : listeners) {
				if (l.channel != null && hostPort.endsWith(":" + l.port())) {
					return l.channel;
				}
			}
		}
		return null;
	}

	// --- transport -----------------------------------------------------------------------

	/** A TCP and a UDP socket on one loopback port; channel is null for the main port. */
	private final class Listener {
		final ServerSocket tcp;
		final DatagramSocket udp;
		final Accounts.Channel channel;

		Listener(ServerSocket tcp, DatagramSocket udp, Accounts.Channel channel) {
			this.tcp = tcp;
			this.udp = udp;
			this.channel = channel;
		}

		int port() {
			return tcp.getLocalPort();
		}
	}

	/** Where a frame came from: a TCP connection or a datagram, and the listener that took it. */
	private static final class Origin {
		final Conn conn;
		final SocketAddress from;
		final Listener listener;

		Origin(Conn conn, SocketAddress from, Listener listener) {
			this.conn = conn;
			this.from = from;
			this.listener = listener;
		}
	}

	private Listener listen(int port, Accounts.Channel channel) throws IOException {
		InetAddress lo = InetAddress.getLoopbackAddress();
		for (int attempt = 0; ; attempt++) {
			ServerSocket t = new ServerSocket(port, 50, lo);
			try {
				Listener l = new Listener(t, new DatagramSocket(new InetSocketAddress(lo, t.getLocalPort())), channel);
				listeners.add(l);
				daemon(() -> acceptLoop(l), "ptt-tcp");
				daemon(() -> udpLoop(l), "ptt-udp");
				return l;
			} catch (IOException e) {
				t.close();
				if (port != 0 || attempt > 10) {
					throw e;
				}
			}
		}
	}

	private void acceptLoop(Listener l) {
		while (running) {
			try {
				Socket s = l.tcp.accept();
				daemon(() -> serve(s, l), "ptt-conn");
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s, Listener l) {
		Conn c = null;
		try {
			c = new Conn(s);
			conns.add(c);
			InputStream in = new BufferedInputStream(s.getInputStream());
			in.mark(8);
			byte[] peek = new byte[4];
			int n = in.read(peek);
			in.reset();
			if (n == 4 && (new String(peek, StandardCharsets.US_ASCII).matches("GET |POST|HEAD"))) {
				Http.serve(this, in, c.out);
				return;
			}
			if (n < 3 || peek[0] != 'L' || peek[1] != 'T' || peek[2] != '\n') {
				// No TLS here (a ClientHello starts with 0x16): the connection is closed.
				return;
			}
			Origin o = new Origin(c, null, l);
			Frame f;
			while ((f = Frame.read(in)) != null) {
				c.lastActivity = System.currentTimeMillis();
				handle(f, o);
			}
		} catch (IOException | RuntimeException e) {
			// The peer closed or sent something that isn't a frame: the connection ends.
		} finally {
			if (c != null) {
				conns.remove(c);
				synchronized (this) {
					if (c.user != null && pipes.get(Accounts.key(c.user)) == c) {
						endSession(c.user);
						if (!online(c.user)) {
							setStatus(c.user, "offline", null);
						}
					}
				}
			}
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}

	private void udpLoop(Listener l) {
		byte[] buf = new byte[65536];
		while (running) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				l.udp.receive(p);
				if (rlka(p, l)) {
					continue;
				}
				for (Frame f : Frame.readAll(p.getData(), p.getLength())) {
					handle(f, new Origin(null, p.getSocketAddress(), l));
				}
			} catch (IOException e) {
				if (!running) {
					return;
				}
			} catch (RuntimeException ignored) {
			}
		}
	}

	/** A session's end (its pipe's close, or unsubscribe): its pipe, its relay's UDP address and its cookie go, so a late rlka brings no one back. */
	private void endSession(String user) {
		String key = Accounts.key(user);
		pipes.remove(key);
		udpPeers.remove(key);
		cookies.values().removeIf(n -> Accounts.key(n).equals(key));
	}

	/** A relay keep-alive is a connection cookie alone (under 21 bytes); its exact bytes are echoed, as the client compares them. */
	private boolean rlka(DatagramPacket p, Listener l) throws IOException {
		String owner = p.getLength() < 21 ? cookies.get(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8)) : null;
		if (owner != null) {
			l.udp.send(new DatagramPacket(p.getData(), 0, p.getLength(), p.getSocketAddress()));
			relayKeepAlives.merge(owner, 1, Integer::sum);
			synchronized (this) {
				boolean was = online(owner);
				Accounts.User u = accounts.user(owner);
				UdpPeer peer = new UdpPeer(p.getSocketAddress(), l);
				UdpPeer old = udpPeers.put(Accounts.key(owner), peer);
				peer.seenVersion = old == null ? u.listVersion : old.seenVersion;
				if (!was) {
					setStatus(owner, "online", null);
				}
				if (old == null || !old.address.equals(p.getSocketAddress())) {
					// The contact list sent after the subscribe went to a connection the client may have closed.
					sendContactList(u);
				} else if (peer.seenVersion != u.listVersion) {
					// RelayServer reads a short datagram starting "AL " as a change of the contact list.
					byte[] notice = ("AL " + u.listVersion).getBytes(StandardCharsets.US_ASCII);
					l.udp.send(new DatagramPacket(notice, notice.length, p.getSocketAddress()));
				}
				peer.seenVersion = u.listVersion;
			}
		}
		return owner != null;
	}

	private void clkaLoop() {
		while (running) {
			try {
				Thread.sleep(Math.max(50, Math.min(5000, clkaAfterMs / 2)));
			} catch (InterruptedException e) {
				return;
			}
			long now = System.currentTimeMillis();
			for (Conn c : pipes.values()) {
				if (now - c.lastActivity > clkaAfterMs) {
					c.lastActivity = now;
					c.send(new Frame("clka"));
				}
			}
		}
	}

	private void reply(Frame request, Frame answer, Origin o) {
		answer.set("cid", request.get("cid")).set("rid", request.get("rid"));
		if (o.conn != null) {
			o.conn.send(answer);
		} else if (o.from != null) {
			byte[] data = answer.toBytes();
			try {
				o.listener.udp.send(new DatagramPacket(data, data.length, o.from));
			} catch (IOException ignored) {
			}
		}
	}

	/** Sends to the user's pipe, else to its UDP address, or keeps the frame for offline_get while the user is away. */
	private void deliver(String user, Frame f) {
		Accounts.User u = accounts.user(user);
		if (u == null) {
			return;
		}
		if ("json".equals(f.get("ct")) && f.get("cid") == null) {
			// RelayServer hands a pushed command on only with a call id; the request id tells repeats apart.
			f.set("cid", f.get("un")).set("rid", ids.incrementAndGet());
		}
		Conn pipe = pipes.get(Accounts.key(user));
		if (pipe != null && pipe.send(f)) {
			return;
		}
		UdpPeer peer = udpPeers.get(Accounts.key(user));
		if (peer != null && System.currentTimeMillis() - peer.seen < udpAliveMs) {
			byte[] data = f.toBytes();
			try {
				peer.via.udp.send(new DatagramPacket(data, data.length, peer.address));
				return;
			} catch (IOException ignored) {
				// Kept for offline_get below.
			}
		}
		synchronized (u.offline) {
			u.offline.add(f);
		}
	}

	/** Signed in with a TCP pipe, or with a UDP address that sent an rlka lately. */
	boolean online(String user) {
		UdpPeer peer = udpPeers.get(Accounts.key(user));
		return pipes.containsKey(Accounts.key(user)) || peer != null && System.currentTimeMillis() - peer.seen < udpAliveMs;
	}

	// --- dispatch ------------------------------------------------------------------------

	private synchronized void handle(Frame f, Origin o) {
		String ct = f.get("ct") == null ? "" : f.get("ct");
		String user = identify(f, o);
		switch (ct) {
			case "snka":
				keepAlive(f, o);
				return;
			case "rlka":
				// Only meaningful over UDP, where udpLoop answers it.
				return;
			case "a":
				if (user != null) {
					audio(user, f);
				}
				return;
			case "confirm":
			case "clka":
				return;
			case "json":
				break;
			default:
				reply(f, Frame.of(Json.obj("error", "unknown frame")), o);
				return;
		}
		Map<String, Object> json;
		byte[] data = null;
		String cmd = f.get("cmd");
		try {
			if (f.get("key") != null) {
				try {
					f.open(keys.getPrivate());
				} catch (java.security.GeneralSecurityException e) {
					// Sealed with a user's key (TextMessageRequest to a contact), not this server's.
					reply(f, Frame.of(relaySealed(user, f)), o);
					return;
				}
			}
			// A chunk packet: jl bytes of JSON, then binary data; with a cmd header and no jl, all data.
			int jl = Math.min(f.getInt("jl"), f.body.length);
			if (jl > 0 || cmd != null) {
				json = jl > 0 ? Json.object(new String(f.body, 0, jl, StandardCharsets.UTF_8)) : new LinkedHashMap<>();
				data = java.util.Arrays.copyOfRange(f.body, jl, f.body.length);
			} else {
				json = Json.object(f.text());
			}
			if (cmd != null) {
				json.put("command", cmd);
			}
		} catch (RuntimeException | java.io.IOException e) {
			reply(f, Frame.of(Json.obj("error", "bad json")), o);
			return;
		}
		Object answer;
		try {
			answer = command(Json.str(json, "command"), json, data, f, user, o);
		} catch (RuntimeException e) {
			answer = Json.obj("error", "internal error: " + e);
		}
		if (answer instanceof Frame) {
			reply(f, (Frame) answer, o);
		} else if (answer != null) {
			reply(f, Frame.of(answer), o);
		}
	}

	/** The user a frame speaks for: its token or user name (tk), or the user the connection signed in. */
	private String identify(Frame f, Origin o) {
		Conn c = o.conn;
		SocketAddress from = o.from;
		String tk = f.get("tk");
		String user = tk == null ? null : tokens.get(tk);
		if (user == null && tk != null) {
			user = cookies.get(tk);
		}
		if (user == null && tk != null && accounts.user(tk) != null && tokens.containsValue(accounts.user(tk).name)) {
			// BaseConnection sends the own user name as tk; it speaks for a user who has signed in.
			user = accounts.user(tk).name;
		}
		if (user == null && c != null) {
			user = c.user;
		}
		if (user == null && from != null) {
			for (Map.Entry<String, UdpPeer> e : udpPeers.entrySet()) {
				if (e.getValue().address.equals(from)) {
					user = accounts.user(e.getKey()).name;
				}
			}
		}
		if (user != null && c != null) {
			c.user = user;
		}
		return user;
	}

	private Object command(String cmd, Map<String, Object> j, byte[] data, Frame f, String user, Origin o) {
		switch (cmd) {
			case "logon": {
				Map<String, Object> r = logon(j, o.conn);
				// A logon that asks for a signed answer gets one, checked with the bare get_public_key's key.
				return Json.bool(j, "signed") ? signed(Frame.of(r)) : r;
			}
			case "register":
				return register(j);
			case "get_public_key":
				return publicKey(Json.str(j, "username"));
			case "find_nearest":
				return Json.obj("location", List.of(address()));
			case "check_user":
				return accounts.user(Json.str(j, "username")) == null ? Json.obj("error", "not found") : Json.obj();
			default:
				break;
		}
		if (user == null) {
			return Json.obj("error", "not authorized");
		}
		Accounts.User me = accounts.user(user);
		Accounts.Channel here = o.listener.channel != null ? o.listener.channel : channelAt(f.get("to"));
		boolean named = !Json.str(j, "to").isEmpty();
		if (here != null && Json.str(j, "to").isEmpty() && Json.str(j, "channel").isEmpty()) {
			// Commands sent to a channel's location (channel_text_message, channel_alert, emergencies) name no recipient.
			j.put("to", here.name);
		}
		switch (cmd) {
			case "get_user_info":
				// PrivateInfoActivity (UserInfoCommand): the own private data; nothing verifies phones here.
				return Json.obj("email", me.email, "phone", me.phone, "phone_verified", false, "email_verified", false);
			case "update_info":
				// UpdateInfoRequest; its "auth" is a client signature, which this server does not check.
				me.email = Json.str(j, "email");
				me.phone = Json.str(j, "phone");
				return Json.obj();
			case "change_password":
				// ClientCore.leaveGroup (the change-password screen), on a connection signed in with the current password.
				if (Json.str(j, "password").isEmpty()) {
					return Json.obj("error", "invalid password");
				}
				me.password = Json.str(j, "password");
				return Json.obj();
			case "subscribe":
				// BulkSubscribeRequest's lists (users, awaiting_auth, channels, ignore_list) name no device: a status subscribe.
				return (j.containsKey("users") || j.containsKey("channels") || j.containsKey("awaiting_auth") || j.containsKey("ignore_list"))
						&& !j.containsKey("did") ? watch(me, j) : subscribe(me, j, f, o);
			case "unsubscribe":
				// The session ends (StatusUnsubscribe at sign out).
				endSession(me.name);
				setStatus(me.name, "offline", null);
				return Json.obj();
			case "part_unsubscribe":
				return Json.obj();
			case "status_update":
				if (!Json.str(j, "public_key").isEmpty()) {
					me.publicKey = Json.str(j, "public_key");
				}
				if (j.containsKey("codec")) {
					me.codec = j.get("codec");
					// The channels he is connected to carry his codecs (channelStatus): their members get their status again.
					for (Accounts.Channel ch : accounts.channels.values()) {
						if (ch.connected.contains(me.name)) {
							pushChannel(ch, null);
						}
					}
				}
				setStatus(me.name, Json.str(j, "status").isEmpty() ? "online" : Json.str(j, "status"),
						j.containsKey("status_message") ? Json.str(j, "status_message") : null);
				return Json.obj();
			case "get_contacts":
				return contactList(me);
			case "add_contact":
				return addContact(me, j);
			case "remove_contact":
				return removeContact(me, j);
			case "decline_contact":
				return decline(me, j);
			case "find_username":
				return findUsernames(j);
			case "find_node":
				return findUser(Json.str(j, "username"));
			case "find_channel":
				return findChannel(Json.str(j, "name"));
			case "channel_connect":
				return channelConnect(me, Json.str(j, "name"), true);
			case "channel_disconnect":
				return channelConnect(me, Json.str(j, "name"), false);
			case "get_subscribers_ex":
				// Extended: by name; else sent to the channel's location, which names it.
				return subscribers(!Json.str(j, "channel").isEmpty() ? Json.str(j, "channel") : !Json.str(j, "name").isEmpty() ? Json.str(j, "name") : Json.str(j, "to"));
			case "channel_block":
			case "channel_unblock":
				return channelBlock(me, accounts.channel(Json.str(j, "to")), Json.str(j, "username"), cmd.equals("channel_block"), Json.num(j, "release", 0));
			case "channel_kick":
				return channelKick(me, accounts.channel(Json.str(j, "to")), Json.str(j, "username"));
			case "get_blocked_ex":
				return blockedList(me, j);
			case "edit_list":
				// ListEditRequest: the list (name) with the items to add and to remove (rem), kept as sent.
				listEdits.add(j);
				return Json.obj();
			case "add_trusted":
			case "remove_trusted":
			case "channel_mute":
			case "channel_unmute":
				return channelUserList(me, accounts.channel(Json.str(j, "to")), Json.str(j, "username"), cmd, Json.num(j, "release", 0));
			case "get_trusted_ex":
			case "get_muted_ex":
				return channelUserPage(me, j, cmd.equals("get_trusted_ex"));
			case "add_moderator":
			case "remove_moderator":
			case "add_admin":
			case "remove_admin":
				return channelRole(me, accounts.channel(Json.str(j, "to")), Json.str(j, "username"), cmd);
			case "channel_admin_details":
				return adminDetails(me, accounts.channel(Json.str(j, "name")));
			case "set_channel_alert":
				return channelAlert(me, accounts.channel(Json.str(j, "name")), (int) Json.num(j, "level", 0));
			case "vote":
				return vote(me, here, Json.str(j, "vid"), Json.str(j, "action"));
			case "get_channel_alert_subscribers":
				return alertSubscribers(me, j);
			case "create_conversation":
				return createConversation(me, j);
			case "add_to_conversation":
				return addToConversation(me, Json.str(j, "id").isEmpty() ? Json.str(j, "name") : Json.str(j, "id"), Json.strings(j.get("users")));
			case "leave_conversation":
				return leaveConversation(me, Json.str(j, "id"));
			case "update_profile":
				return updateProfile(me, j, data);
			case "get_metadata":
				return metadata(j);
			case "message":
				return startVoice(me, j);
			case "end_message":
				return endVoice(me, j);
			case "message_ka":
				return Json.obj();
			case "upload_image":
			case "upload_image_thumb":
				return uploadImage(f, data);
			case "download_image":
			case "download_image_thumb": {
				String key = (cmd.endsWith("_thumb") ? "t:" : "f:") + Json.str(j, "id");
				// A recent full image is asked for with wait (ImageDownloadRequest): its upload may still be on its way.
				for (long until = System.currentTimeMillis() + 60000; Json.bool(j, "wait") && o.conn != null && running
						&& !stored.containsKey(key) && System.currentTimeMillis() < until; ) {
					try {
						wait(1000);
					} catch (InterruptedException e) {
						break;
					}
				}
				byte[] img = stored.get(key);
				return img == null ? Json.obj("error", "not found") : new Frame("image").body(img);
			}
			case "offline_get":
				return offline(me, f, o);
			case "load_history":
				return loadHistory(me, j);
			case "emergency_start":
			case "emergency_end":
				return emergency(me, cmd, j);
			case "get_calls":
			case "take_call":
			case "end_call":
				return dispatchCall(me, accounts.channel(Json.str(j, "to")), cmd, j);
			case "get_emergencies": {
				Accounts.Channel ch = accounts.channel(Json.str(j, "channel"));
				if (ch == null || !ch.members.contains(me.name)) {
					return Json.obj("error", "not found");
				}
				return Json.obj("emergencies", new ArrayList<>(ch.emergencies.values()));
			}
			case "rep":
				// RepListRequest (action "rep": the top users) and UserReputationRequest (action "rank": the named users).
				return reputation(Json.str(j, "channel"), "rank".equals(Json.str(j, "action")) ? Json.strings(j.get("users")) : null,
						Json.num(j, "per_page", 100));
			case "receipt":
				return relayPlain(me, cmd, j, false);
			case "text_message":
			case "channel_text_message":
			case "alert":
			case "channel_alert":
			case "send_location":
			case "image":
				return relayPlain(me, cmd, j, true);
			default:
				// Any other command that names a recipient is passed on to it as it is.
				if (named) {
					return relayPlain(me, cmd, j, false);
				}
				return Json.obj("error", "unsupported command");
		}
	}

	// --- sign in -------------------------------------------------------------------------

	private Map<String, Object> logon(Map<String, Object> j, Conn c) {
		String name = Json.str(j, "username");
		if (name.isEmpty()) {
			// Opens the session only; the credentials follow in a second logon.
			return Json.obj("v", PROTOCOL);
		}
		Accounts.User u = accounts.user(name);
		if (u == null) {
			return Json.obj("error", "invalid username");
		}
		if (!passwordMatches(u, Json.str(j, "password"))) {
			return Json.obj("error", "invalid password");
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, u.name);
		if (c != null) {
			c.user = u.name;
		}
		// The backup servers (ConnectionParams: l login host, p profile host) are this server too.
		return Json.obj("token", token, "network", accounts.network, "username", u.name, "full_name", u.fullName, "v", PROTOCOL,
				"backup", "l" + address() + "#p" + address());
	}

	/** The app's sign-in screen sends the MD5 hex of the password (StringUtils.encode); a link or QR code sends it as given. */
	static boolean passwordMatches(Accounts.User u, String sent) {
		if (u.password.equals(sent)) {
			return true;
		}
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : java.security.MessageDigest.getInstance("MD5").digest(u.password.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString().equals(sent);
		} catch (java.security.NoSuchAlgorithmException e) {
			return false;
		}
	}

	private synchronized Object register(Map<String, Object> j) {
		String name = Json.str(j, "username");
		if (name.trim().isEmpty() || !name.trim().equals(name)) {
			return Json.obj("error", "invalid username");
		}
		if (accounts.user(name) != null) {
			return Json.obj("error", "username taken");
		}
		if (Json.str(j, "password").isEmpty()) {
			return Json.obj("error", "invalid password");
		}
		Accounts.User u = accounts.addUser(name, Json.str(j, "password"));
		u.email = Json.str(j, "email");
		u.phone = Json.str(j, "phone");
		return Json.obj();
	}

	/** The session subscribe: this connection becomes the user's pipe; the reply is signed. */
	private Object subscribe(Accounts.User me, Map<String, Object> j, Frame f, Origin o) {
		Conn c = o.conn;
		if (!Json.str(j, "connection_cookie").isEmpty()) {
			cookies.put(Json.str(j, "connection_cookie"), me.name);
		}
		if (c != null) {
			pipes.put(Accounts.key(me.name), c);
			c.seenVersion = me.listVersion;
		}
		Frame answer = signed(Frame.of(Json.obj("location", List.of(address()), "timestamp", System.currentTimeMillis() / 1000,
				"omd", 30, "sf", Json.num(j, "sf", 15), "mps", 262144), "un", SN_NAME, "nw", accounts.network));
		reply(f, answer, o);
		setStatus(me.name, "online", null);
		sendContactList(me);
		return null;
	}

	/** The sign header: Base64 of an RSA signature (SHA-1) over the body, made with the server key. */
	private Frame signed(Frame f) {
		try {
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(keys.getPrivate());
			s.update(f.body);
			return f.set("sign", Base64.getEncoder().encodeToString(s.sign()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The server's key (Base64 of its X.509 DER form) for itself, the supernode and channels; a
	 * user's is the one its status_update sent.
	 */
	private Object publicKey(String name) {
		Accounts.User u = name.isEmpty() ? null : accounts.user(name);
		String key = u != null ? u.publicKey : serverKey();
		if (key == null || key.isEmpty() || u == null && !name.isEmpty() && !name.equals(SN_NAME) && accounts.channel(name) == null) {
			return Json.obj("error", "not found");
		}
		return Json.obj("public_key", key, "clts", System.currentTimeMillis() / 1000);
	}

	private String serverKey() {
		return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	}

	private void keepAlive(Frame f, Origin o) {
		Conn c = o.conn;
		String name = f.get("un");
		Accounts.User u = name == null ? null : accounts.user(name);
		if (u == null || !tokens.containsValue(u.name)) {
			return;
		}
		keepAlives.merge(u.name, 1, Integer::sum);
		if (c != null && (c.user == null || Accounts.key(c.user).equals(Accounts.key(u.name)))) {
			c.user = u.name;
			pipes.put(Accounts.key(u.name), c);
		}
		reply(f, new Frame("snka"), o);
		// A body means the client watches its contact list: snal tells it the list moved since the last keep-alive.
		if (c != null && f.body.length > 0) {
			if (c.seenVersion >= 0 && c.seenVersion != u.listVersion) {
				reply(f, new Frame("snal"), o);
			}
			c.seenVersion = u.listVersion;
		}
	}

	// --- contacts and status ---------------------------------------------------------------

	private Map<String, Object> userStatus(Accounts.User u) {
		boolean online = online(u.name);
		Map<String, Object> m = Json.obj("command", "status_update", "username", u.name, "status", online ? u.status : "offline",
				"full_name", u.fullName, "status_message", u.statusMessage, "last_seen", u.lastSeen, "profile_ts", u.profileTs);
		if (online) {
			// Priority 30: ConnectRequest sends a voice message to an online user only there (and over TCP only above 10).
			m.put("location", List.of(address() + " 30"));
		}
		if (u.publicKey != null) {
			m.put("public_key", u.publicKey);
		}
		if (u.codec != null) {
			m.put("codec", u.codec);
		}
		if (u.allowLocations) {
			m.put("allow_locations", true);
		}
		return m;
	}

	/**
	 * A channel's payload: the users online ("connected"), the one who just left ("disconnected")
	 * and a hash of the whole online list ("listhash").
	 */
	private Map<String, Object> channelStatus(Accounts.Channel ch, String left, String to) {
		List<String> online = new ArrayList<>(ch.connected);
		java.util.Collections.sort(online);
		// To a member who disconnected it (channel_disconnect), or who is blocked in it, the channel is offline.
		boolean blocked = to != null && blocked(ch, to);
		String status = blocked || to != null && disconnected.contains(Accounts.key(ch.name) + "/" + Accounts.key(to)) ? "offline" : "online";
		Map<String, Object> m = Json.obj("command", "status_update", "name", ch.name, "status", status,
				"users_online", online.size(), "users_total", ch.members.size(), "connected", online,
				"disconnected", left == null ? List.of() : List.of(left), "listhash", Integer.toHexString(online.hashCode()),
				"location", List.of(address(ch)), "public_key", serverKey(), "profile_ts", 1);
		// The codecs the channel carries: those its connected users' clients named in their status_update.
		java.util.Set<Object> codecs = new java.util.LinkedHashSet<>();
		for (String name : online) {
			Accounts.User u = accounts.user(name);
			Object c = u == null ? null : u.codec;
			if (c instanceof List) {
				codecs.addAll((List<?>) c);
			} else if (c != null) {
				codecs.add(c);
			}
		}
		if (!codecs.isEmpty()) {
			m.put("codec", new ArrayList<>(codecs));
		}
		if (ch.allowLocations) {
			m.put("allow_locations", true);
		}
		if (blocked) {
			// The refusal that StatusUpdateTask reads: error "blocked", and a timed block's time left and release (seconds).
			m.put("error", "blocked");
			long release = Json.num(ch.blocked.get(Accounts.key(to)), "r", 0);
			if (release > 0) {
				m.put("duration", release - System.currentTimeMillis() / 1000);
				m.put("release", release);
			}
		}
		Accounts.User member = accounts.user(to);
		if (member != null) {
			m.put("votes", votesLeft(ch, member));
		}
		int rank = member == null ? 0 : rank(ch, member);
		// StatusUpdateTask's role flags: 1 the owner, 0x80 an administrator, 2 a moderator, 0x100 a dispatcher.
		int role = (rank == 3 ? 1 : rank == 2 ? 0x80 : rank == 1 ? 2 : 0) | (member != null && has(ch.dispatchers, to) ? 0x100 : 0);
		if (role != 0) {
			m.put("role", role);
		}
		if (member != null && !ch.dispatchers.isEmpty()) {
			// A dispatch channel: its open calls (a dispatcher's all of them, another member's his own).
			m.put("calls", openCalls(ch, to));
		}
		if (ch.adhoc) {
			m.put("id", ch.name);
			m.put("conversation_name", ch.title);
			m.put("subscribers", new ArrayList<>(ch.members));
		}
		return m;
	}

	/** The contact list: one status payload per user and channel, as StatusUpdateTask reads them. */
	private void sendContactList(Accounts.User me) {
		for (String name : me.contacts) {
			Accounts.User u = accounts.user(name);
			if (u != null) {
				deliver(me.name, Frame.of(userStatus(u), "un", u.name));
			}
		}
		for (String name : me.channels) {
			Accounts.Channel ch = accounts.channel(name);
			if (ch != null) {
				deliver(me.name, Frame.of(channelStatus(ch, null, me.name), "un", ch.name));
			}
		}
	}

	/** get_contacts: the user's contacts (type 0), channels (type 1) and conversations (type 4), as Contact.toJsonBase writes them, and the list's time. */
	private Object contactList(Accounts.User me) {
		List<Object> list = new ArrayList<>();
		for (String name : me.contacts) {
			list.add(Json.obj("name", name, "type", 0));
		}
		for (String name : me.channels) {
			Accounts.Channel ch = accounts.channel(name);
			list.add(ch != null && ch.adhoc ? Json.obj("name", name, "type", 4, "conversation_name", ch.title) : Json.obj("name", name, "type", 1));
		}
		return Json.obj("contacts", list, "cts", System.currentTimeMillis() / 1000);
	}

	/** A status subscribe ({"command":"subscribe","users":[...]}): the current status of each follows. */
	private Object watch(Accounts.User me, Map<String, Object> j) {
		for (String name : Json.strings(j.get("users"))) {
			Accounts.User u = accounts.user(name);
			if (u != null) {
				deliver(me.name, Frame.of(userStatus(u), "un", u.name));
			}
		}
		for (String name : Json.strings(j.get("channels"))) {
			Accounts.Channel ch = accounts.channel(name);
			if (ch != null && ch.members.contains(me.name)) {
				// A subscribed channel is connected for the session (its status says online), unless the user
				// disconnected it or asked for its status only.
				if (!Json.bool(j, "status_only") && !disconnected.contains(Accounts.key(ch.name) + "/" + Accounts.key(me.name))
						&& !blocked(ch, me.name) && ch.connected.add(me.name)) {
					pushChannel(ch, null);
				} else {
					deliver(me.name, Frame.of(channelStatus(ch, null, me.name), "un", ch.name));
				}
			}
		}
		return Json.obj();
	}

	private void setStatus(String name, String status, String message) {
		Accounts.User u = accounts.user(name);
		if (u == null) {
			return;
		}
		u.status = status;
		if (message != null) {
			u.statusMessage = message;
		}
		u.lastSeen = System.currentTimeMillis() / 1000;
		if ("offline".equals(status)) {
			for (Accounts.Channel ch : accounts.channels.values()) {
				if (ch.connected.remove(u.name)) {
					pushChannel(ch, u.name);
				}
			}
		}
		for (Accounts.User other : accounts.users.values()) {
			if (other != u && other.contacts.stream().anyMatch(n -> Accounts.key(n).equals(Accounts.key(u.name)))
					&& online(other.name)) {
				deliver(other.name, Frame.of(userStatus(u), "un", u.name));
			}
		}
	}

	private void pushChannel(Accounts.Channel ch, String left) {
		for (String m : ch.members) {
			if (online(m)) {
				deliver(m, Frame.of(channelStatus(ch, left, m), "un", ch.name));
			}
		}
	}

	private Object addContact(Accounts.User me, Map<String, Object> j) {
		String name = Json.str(j, "name");
		if (Json.bool(j, "channel")) {
			Accounts.Channel ch = accounts.channel(name);
			if (ch == null || ch.adhoc) {
				return Json.obj("error", "not found");
			}
			if (!ch.password.isEmpty() && !ch.password.equals(Json.str(j, "password")) && !ch.password.equals(Json.str(j, "passhash"))) {
				return Json.obj("error", "invalid password");
			}
			ch.members.add(me.name);
			me.channels.add(ch.name);
			me.listVersion++;
			deliver(me.name, Frame.of(channelStatus(ch, null, me.name), "un", ch.name));
			return Json.obj("name", ch.name);
		}
		Accounts.User u = accounts.user(name);
		if (u == null) {
			return Json.obj("error", "not found");
		}
		if (u == me) {
			return Json.obj("error", "invalid username");
		}
		if (!has(me.contacts, u.name)) {
			me.contacts.add(u.name);
		}
		me.listVersion++;
		deliver(me.name, Frame.of(userStatus(u), "un", u.name));
		if (!has(u.contacts, me.name)) {
			// To the other side, a status from someone not in its list is an authorization request.
			Map<String, Object> request = userStatus(me);
			request.put("ts", System.currentTimeMillis() / 1000);
			if (!Json.str(j, "invite").isEmpty()) {
				request.put("invite", Json.str(j, "invite"));
			}
			deliver(u.name, Frame.of(request, "un", me.name));
		}
		return Json.obj("name", u.name);
	}

	private static boolean has(java.util.Collection<String> names, String name) {
		return names.stream().anyMatch(n -> Accounts.key(n).equals(Accounts.key(name)));
	}

	/** decline_contact: the named users' requests to add this user are taken back. */
	private Object decline(Accounts.User me, Map<String, Object> j) {
		List<String> names = Json.strings(j.get("name"));
		for (String n : names) {
			Accounts.User u = accounts.user(n);
			if (u != null && u.contacts.removeIf(c -> Accounts.key(c).equals(Accounts.key(me.name)))) {
				u.listVersion++;
			}
		}
		return Json.obj();
	}

	private Object removeContact(Accounts.User me, Map<String, Object> j) {
		String name = Json.str(j, "name");
		boolean removed;
		if (Json.bool(j, "channel")) {
			Accounts.Channel ch = accounts.channel(name);
			removed = ch != null && me.channels.removeIf(n -> Accounts.key(n).equals(Accounts.key(name)));
			if (ch != null) {
				ch.members.remove(me.name);
				ch.connected.remove(me.name);
			}
		} else {
			removed = me.contacts.removeIf(n -> Accounts.key(n).equals(Accounts.key(name)));
		}
		if (!removed) {
			return Json.obj("error", "not found");
		}
		me.listVersion++;
		return Json.obj();
	}

	/**
	 * find_username (FindUsernameRequest): a user by name, or the users with one of the listed phones or emails;
	 * the matches as index-aligned username, phone, email and last_seen arrays (no such name: not found).
	 */
	private Object findUsernames(Map<String, Object> j) {
		List<String> phones = Json.strings(j.get("phone"));
		List<String> emails = Json.strings(j.get("email"));
		List<Object> names = new ArrayList<>();
		List<Object> ph = new ArrayList<>();
		List<Object> em = new ArrayList<>();
		List<Object> seen = new ArrayList<>();
		for (Accounts.User u : accounts.users.values()) {
			String digits = u.phone.replaceAll("\\D", "");
			if (Accounts.key(u.name).equals(Accounts.key(Json.str(j, "username"))) || !digits.isEmpty() && phones.contains(digits)
					|| !u.email.isEmpty() && emails.contains(u.email)) {
				names.add(u.name);
				ph.add(u.phone);
				em.add(u.email);
				seen.add(u.lastSeen);
			}
		}
		if (names.isEmpty() && !Json.str(j, "username").isEmpty()) {
			return Json.obj("error", "not found");
		}
		return Json.obj("username", names, "phone", ph, "email", em, "last_seen", seen);
	}

	private Object findUser(String name) {
		Accounts.User u = accounts.user(name);
		if (u == null) {
			return Json.obj("error", "not found");
		}
		Map<String, Object> m = userStatus(u);
		m.remove("command");
		m.put("email", u.email);
		m.put("phone", u.phone);
		m.put("location", List.of(address()));
		return m;
	}

	private Object findChannel(String name) {
		Accounts.Channel ch = accounts.channel(name);
		if (ch == null || ch.adhoc) {
			return Json.obj("error", "not found");
		}
		return Json.obj("name", ch.name, "location", List.of(address(ch)), "users_online", ch.connected.size(),
				"users_total", ch.members.size(), "password", !ch.password.isEmpty());
	}

	private Object channelConnect(Accounts.User me, String name, boolean connect) {
		Accounts.Channel ch = accounts.channel(name);
		if (ch == null || !ch.members.contains(me.name)) {
			return Json.obj("error", "not found");
		}
		if (connect && blocked(ch, me.name)) {
			// A blocked user stays out: his status of the channel tells him so.
			deliver(me.name, Frame.of(channelStatus(ch, null, me.name), "un", ch.name));
			return Json.obj("error", "blocked");
		}
		boolean changed = connect ? ch.connected.add(me.name) : ch.connected.remove(me.name);
		String k = Accounts.key(ch.name) + "/" + Accounts.key(me.name);
		changed |= connect ? disconnected.remove(k) : disconnected.add(k);
		if (changed) {
			pushChannel(ch, connect ? null : me.name);
		}
		return Json.obj("name", ch.name, "users_online", ch.connected.size());
	}

	private Object subscribers(String name) {
		Accounts.Channel ch = accounts.channel(name);
		if (ch == null) {
			return Json.obj("error", "not found");
		}
		List<Object> online = new ArrayList<>();
		List<Object> offline = new ArrayList<>();
		for (String m : ch.members) {
			if (ch.connected.contains(m)) {
				online.add(Json.obj("n", m));
			} else {
				offline.add(m);
			}
		}
		return Json.obj("channel", ch.name, "users_online", online.size(), "subscribers", online, "users_offline", offline.size(),
				"subscribers_offline", offline);
	}

	/** channel_block / channel_unblock (ChannelCommandRequest, at the channel's location): a moderator or above bars a user or lets him back. */
	private Object channelBlock(Accounts.User me, Accounts.Channel ch, String name, boolean block, long release) {
		Accounts.User u = accounts.user(name);
		Object refused = refusedToModerator(ch, me, u);
		if (refused != null) {
			return refused;
		}
		if (!block) {
			ch.blocked.remove(Accounts.key(u.name));
			return Json.obj();
		}
		Map<String, Object> entry = Json.obj("n", u.name, "m", me.name, "t", System.currentTimeMillis() / 1000);
		if (release > 0) {
			entry.put("r", release);
		}
		ch.blocked.put(Accounts.key(u.name), entry);
		if (ch.connected.remove(u.name)) {
			pushChannel(ch, u.name);
		}
		return Json.obj();
	}

	/**
	 * channel_kick (ChannelCommandRequest, at the channel's location): a moderator or above puts a user out of the
	 * channel; its status to him says so (offline, error "kicked", which StatusUpdateTask reads), and he may connect again.
	 */
	private Object channelKick(Accounts.User me, Accounts.Channel ch, String name) {
		Accounts.User u = accounts.user(name);
		Object refused = refusedToModerator(ch, me, u);
		if (refused != null) {
			return refused;
		}
		if (ch.connected.remove(u.name)) {
			disconnected.add(Accounts.key(ch.name) + "/" + Accounts.key(u.name));
			if (online(u.name)) {
				Map<String, Object> status = channelStatus(ch, u.name, u.name);
				status.put("error", "kicked");
				deliver(u.name, Frame.of(status, "un", ch.name));
			}
			pushChannel(ch, u.name);
		}
		return Json.obj();
	}

	/** Whether the user is on the channel's blocked list and his block (if timed) isn't over. */
	private static boolean blocked(Accounts.Channel ch, String name) {
		Map<String, Object> entry = ch.blocked.get(Accounts.key(name));
		long release = entry == null ? 0 : Json.num(entry, "r", 0);
		return entry != null && (release == 0 || release > System.currentTimeMillis() / 1000);
	}

	/** get_blocked_ex (UserListRequest): a page (offset, limit) of the channel's blocked users whose names start with the filter. */
	private Object blockedList(Accounts.User me, Map<String, Object> j) {
		Accounts.Channel ch = accounts.channel(Json.str(j, "name"));
		if (ch == null || rank(ch, me) < 1) {
			return Json.obj("error", ch == null ? "not found" : "not authorized");
		}
		List<Object> found = filtered(ch.blocked.values(), j);
		return Json.obj("users_blocked", found.size(), "blocked", page(found, j));
	}

	/** Why a moderator's command by me on u in ch is refused (no such channel or user; me not a moderator or u ranking as high), or null. */
	private static Object refusedToModerator(Accounts.Channel ch, Accounts.User me, Accounts.User u) {
		if (ch == null || u == null) {
			return Json.obj("error", "not found");
		}
		if (rank(ch, me) < 1 || rank(ch, u) >= rank(ch, me)) {
			return Json.obj("error", "not authorized");
		}
		return null;
	}

	/** The rank of a user in a channel: 3 the owner, 2 an administrator, 1 a moderator, 0 others. */
	private static int rank(Accounts.Channel ch, Accounts.User me) {
		String k = Accounts.key(me.name);
		return Accounts.key(ch.owner).equals(k) ? 3 : ch.admins.containsKey(k) ? 2 : ch.moderators.containsKey(k) ? 1 : 0;
	}

	/** add_trusted / remove_trusted, channel_mute / channel_unmute (ChannelCommandRequest): a moderator or above edits the list. */
	private Object channelUserList(Accounts.User me, Accounts.Channel ch, String name, String cmd, long release) {
		Accounts.User u = accounts.user(name);
		Object refused = refusedToModerator(ch, me, u);
		if (refused != null) {
			return refused;
		}
		Map<String, Map<String, Object>> list = cmd.endsWith("_trusted") ? ch.trusted : ch.muted;
		if (cmd.startsWith("remove_") || cmd.equals("channel_unmute")) {
			list.remove(Accounts.key(u.name));
			return Json.obj();
		}
		Map<String, Object> entry = Json.obj("n", u.name, "m", me.name, "t", System.currentTimeMillis() / 1000);
		if (release > 0) {
			entry.put("r", release);
		}
		list.put(Accounts.key(u.name), entry);
		return Json.obj();
	}

	/** get_trusted_ex / get_muted_ex (UserListRequest modes 2 and 5): a page of the list, for a moderator or above. */
	private Object channelUserPage(Accounts.User me, Map<String, Object> j, boolean trusted) {
		Accounts.Channel ch = accounts.channel(Json.str(j, "name"));
		if (ch == null || rank(ch, me) < 1) {
			return Json.obj("error", ch == null ? "not found" : "not authorized");
		}
		List<Object> found = filtered((trusted ? ch.trusted : ch.muted).values(), j);
		return trusted ? Json.obj("trusted_users", found.size(), "trusted", page(found, j))
				: Json.obj("users_muted", found.size(), "muted", page(found, j));
	}

	/** add_moderator / remove_moderator (an administrator or the owner), add_admin / remove_admin (the owner). */
	private Object channelRole(Accounts.User me, Accounts.Channel ch, String name, String cmd) {
		Accounts.User u = accounts.user(name);
		if (ch == null || u == null) {
			return Json.obj("error", "not found");
		}
		boolean admin = cmd.endsWith("_admin");
		if (rank(ch, me) < (admin ? 3 : 2) || rank(ch, u) == 3) {
			return Json.obj("error", "not authorized");
		}
		String k = Accounts.key(u.name);
		if (cmd.startsWith("remove_")) {
			(admin ? ch.admins : ch.moderators).remove(k);
		} else {
			(admin ? ch.moderators : ch.admins).remove(k);
			(admin ? ch.admins : ch.moderators).put(k, u.name);
		}
		pushChannel(ch, null);
		return Json.obj();
	}

	/** channel_admin_details (ChannelAdminDetailsRequest): the owner, administrators and moderators, to a member. */
	private Object adminDetails(Accounts.User me, Accounts.Channel ch) {
		if (ch == null || !ch.members.contains(me.name)) {
			return Json.obj("error", "not found");
		}
		return Json.obj("owner", ch.owner, "admin", new ArrayList<>(ch.admins.values()), "moderator", new ArrayList<>(ch.moderators.values()));
	}

	/** The entries whose name ("n") starts with the request's filter. */
	private static List<Object> filtered(Iterable<Map<String, Object>> entries, Map<String, Object> j) {
		List<Object> found = new ArrayList<>();
		for (Map<String, Object> e : entries) {
			if (Accounts.key(Json.str(e, "n")).startsWith(Accounts.key(Json.str(j, "filter")))) {
				found.add(e);
			}
		}
		return found;
	}

	/** The request's page (offset, limit) of a list. */
	private static List<Object> page(List<Object> found, Map<String, Object> j) {
		int from = (int) Math.min(found.size(), Json.num(j, "offset", 0));
		int to = (int) Math.min(found.size(), from + Json.num(j, "limit", found.size()));
		return new ArrayList<>(found.subList(from, to));
	}

	/** set_channel_alert (SetChannelAlertRequest): a member's alert level for the channel; 0 takes him off the subscribers. */
	private Object channelAlert(Accounts.User me, Accounts.Channel ch, int level) {
		if (ch == null || !ch.members.contains(me.name)) {
			return Json.obj("error", "not found");
		}
		if (level > 0) {
			ch.alerts.put(Accounts.key(me.name), level);
		} else {
			ch.alerts.remove(Accounts.key(me.name));
		}
		return Json.obj();
	}

	/**
	 * vote (VoteRequest, sent to the channel's location): a member likes, unlikes or ("remove") no longer rates
	 * the channel's message vid; a new vote needs one of his votes left. The answer counts the message's likes and
	 * unlikes and his votes left.
	 */
	private Object vote(Accounts.User me, Accounts.Channel ch, String vid, String action) {
		if (ch == null || !ch.members.contains(me.name) || vid.isEmpty()) {
			return Json.obj("error", "not found");
		}
		Map<String, Integer> message = votes.computeIfAbsent(Accounts.key(ch.name) + "/" + vid, k -> new ConcurrentHashMap<>());
		String voter = Accounts.key(me.name);
		if ("remove".equals(action)) {
			message.remove(voter);
		} else if (message.containsKey(voter) || votesLeft(ch, me) > 0) {
			message.put(voter, "like".equals(action) ? 1 : -1);
		} else {
			return Json.obj("error", "no votes left");
		}
		return Json.obj("like", java.util.Collections.frequency(message.values(), 1), "unlike", java.util.Collections.frequency(message.values(), -1),
				"votes", votesLeft(ch, me));
	}

	/** The votes that the member has not given on the channel's messages. */
	private int votesLeft(Accounts.Channel ch, Accounts.User u) {
		String prefix = Accounts.key(ch.name) + "/";
		return VOTES - (int) votes.entrySet().stream().filter(e -> e.getKey().startsWith(prefix) && e.getValue().containsKey(Accounts.key(u.name))).count();
	}

	/** get_channel_alert_subscribers (UserListRequest mode 6), for a moderator or above: n name, l alert level, r role (1 the owner). */
	private Object alertSubscribers(Accounts.User me, Map<String, Object> j) {
		Accounts.Channel ch = accounts.channel(Json.str(j, "name"));
		if (ch == null || rank(ch, me) < 1) {
			return Json.obj("error", ch == null ? "not found" : "not authorized");
		}
		List<Map<String, Object>> all = new ArrayList<>();
		for (Map.Entry<String, Integer> e : ch.alerts.entrySet()) {
			String name = accounts.user(e.getKey()).name;
			all.add(Json.obj("n", name, "l", e.getValue(), "r", Accounts.key(ch.owner).equals(e.getKey()) ? 1 : 0));
		}
		List<Object> found = filtered(all, j);
		return Json.obj("total", found.size(), "users", page(found, j));
	}

	/** The JSON part names the picture and its thumbnail by offset and size in the data after it. */
	private Object updateProfile(Accounts.User me, Map<String, Object> j, byte[] data) {
		Object p = j.get("profile");
		if (p instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> profile = new LinkedHashMap<>((Map<String, Object>) p);
			profile.remove("user");
			me.profile.putAll(profile);
			if (profile.containsKey("name")) {
				me.fullName = Json.str(profile, "name");
			}
		}
		if (Json.bool(j, "delete_picture")) {
			me.picture = null;
			me.thumb = null;
			me.profile.remove("picture");
			me.profile.remove("picture_thumb");
			me.profile.remove("ti");
		}
		byte[] picture = chunk(j.get("picture"), data);
		if (picture != null) {
			me.picture = picture;
			me.thumb = chunk(j.get("picture_thumb"), data);
			me.profile.put("picture", "http://" + address() + "/picture/" + me.name);
			me.profile.put("picture_thumb", "http://" + address() + "/thumb/" + me.name);
			me.profile.put("ti", System.currentTimeMillis() / 1000);
		}
		me.profileTs = System.currentTimeMillis() / 1000;
		me.listVersion++;
		return Json.obj("profile", userProfile(me));
	}

	private static byte[] chunk(Object spec, byte[] data) {
		if (!(spec instanceof Map) || data == null) {
			return null;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> m = (Map<String, Object>) spec;
		int off = (int) Json.num(m, "offset", 0);
		int size = (int) Json.num(m, "size", 0);
		return off >= 0 && size > 0 && off + size <= data.length ? java.util.Arrays.copyOfRange(data, off, off + size) : null;
	}

	private Map<String, Object> userProfile(Accounts.User u) {
		Map<String, Object> m = new LinkedHashMap<>(u.profile);
		m.put("user", u.name);
		m.put("name", u.fullName);
		m.put("ts", u.profileTs);
		return m;
	}

	/** get_metadata: the profiles of the named users and channels. */
	private Object metadata(Map<String, Object> j) {
		List<Object> users = new ArrayList<>();
		for (String n : Json.strings(j.get("users"))) {
			Accounts.User u = accounts.user(n);
			if (u != null) {
				users.add(userProfile(u));
			}
		}
		List<Object> channels = new ArrayList<>();
		for (String n : Json.strings(j.get("channels"))) {
			Accounts.Channel ch = accounts.channel(n);
			if (ch != null) {
				channels.add(Json.obj("channel", ch.name, "name", ch.title, "type", ch.adhoc ? "adhoc" : "channel", "ts", 1));
			}
		}
		return Json.obj("users", users, "channels", channels);
	}

	// --- ad-hoc conversations --------------------------------------------------------------

	private Object createConversation(Accounts.User me, Map<String, Object> j) {
		String id = "adhoc" + ids.incrementAndGet();
		Accounts.Channel ch = accounts.addChannel(id, "", true);
		ch.title = Json.str(j, "conversation_name");
		try {
			listen(0, ch);
		} catch (IOException e) {
			return Json.obj("error", "busy");
		}
		ch.members.add(me.name);
		me.channels.add(id);
		addToConversation(me, id, Json.strings(j.get("users")));
		// The conversation's status (it is online) follows once the creator's client has taken the answer (the
		// client drops statuses of conversations it doesn't hold) and the invited have had the update.
		Thread later = new Thread(() -> {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (Server.this) {
				for (String m : ch.members) {
					deliver(m, Frame.of(channelStatus(ch, null, m), "un", ch.name));
				}
			}
		}, "conversation status");
		later.setDaemon(true);
		later.start();
		return Json.obj("id", id, "cts", System.currentTimeMillis() / 1000);
	}

	private Object addToConversation(Accounts.User me, String id, List<String> names) {
		Accounts.Channel ch = accounts.channel(id);
		if (ch == null || !ch.adhoc || !ch.members.contains(me.name)) {
			return Json.obj("error", "not found");
		}
		List<String> added = new ArrayList<>();
		for (String n : names) {
			Accounts.User u = accounts.user(n);
			if (u != null && ch.members.add(u.name)) {
				u.channels.add(ch.name);
				u.listVersion++;
				added.add(u.name);
			}
		}
		conversationUpdate(ch, me.name, Json.obj("new_users", added));
		return Json.obj("id", ch.name, "users_count", ch.members.size());
	}

	private Object leaveConversation(Accounts.User me, String id) {
		Accounts.Channel ch = accounts.channel(id);
		if (ch == null || !ch.adhoc || !ch.members.remove(me.name)) {
			return Json.obj("error", "not found");
		}
		ch.connected.remove(me.name);
		me.channels.remove(ch.name);
		me.listVersion++;
		conversationUpdate(ch, me.name, Json.obj("users_left", List.of(me.name)));
		return Json.obj();
	}

	private void conversationUpdate(Accounts.Channel ch, String by, Map<String, Object> change) {
		Map<String, Object> m = Json.obj("command", "conversation_update", "id", ch.name, "conversation_name", ch.title,
				"invited_by", by, "invited_on", System.currentTimeMillis() / 1000, "users_count", ch.members.size(),
				"subscribers", new ArrayList<>(ch.members), "cts", System.currentTimeMillis() / 1000);
		m.putAll(change);
		for (String member : ch.members) {
			deliver(member, Frame.of(m, "un", ch.name));
		}
	}

	// --- relay -----------------------------------------------------------------------------

	/** The users a message to "to" reaches: a user, or the connected members of a channel. */
	private List<String> targets(Accounts.User me, String to, boolean[] isChannel) {
		List<String> out = new ArrayList<>();
		Accounts.Channel ch = accounts.channel(to);
		Accounts.User u = accounts.user(to);
		if (ch != null && (u == null || me.channels.contains(ch.name))) {
			if (!ch.members.contains(me.name)) {
				return null;
			}
			isChannel[0] = true;
			for (String m : ch.adhoc ? ch.members : ch.connected) {
				if (!Accounts.key(m).equals(Accounts.key(me.name))) {
					out.add(m);
				}
			}
			return out;
		}
		if (u == null) {
			return null;
		}
		out.add(u.name);
		return out;
	}

	private String conversation(String me, String to, boolean channel) {
		if (channel) {
			return "c:" + Accounts.key(to);
		}
		String a = Accounts.key(me);
		String b = Accounts.key(to);
		return "u:" + (a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a);
	}

	private long record(String conv, Map<String, Object> entry) {
		long rid = ids.incrementAndGet();
		entry.put("rid", rid);
		entry.put("ts", System.currentTimeMillis() / 1000);
		history.computeIfAbsent(conv, k -> new CopyOnWriteArrayList<>()).add(entry);
		return rid;
	}

	private Object relayPlain(Accounts.User me, String cmd, Map<String, Object> j, boolean keep) {
		String to = Json.str(j, "to");
		boolean[] channel = {false};
		List<String> targets = targets(me, to, channel);
		if (targets == null) {
			return Json.obj("error", "not found");
		}
		long rid = 0;
		if (keep) {
			// load_history's form: type "audio" and "image" carry media URLs (media_thumb for the thumbnail).
			String type = cmd.endsWith("text_message") ? "text" : cmd.endsWith("alert") ? "alert" : "send_location".equals(cmd) ? "location" : cmd;
			Map<String, Object> entry = Json.obj("sender", me.name, "type", type, "text", Json.str(j, "message"), "level", Json.num(j, "level", 1),
					"recipients", targets.size());
			if ("image".equals(cmd)) {
				entry.put("ct", Json.str(j, "ct"));
				entry.put("s", Json.str(j, "s"));
				entry.put("tts", Json.num(j, "sts", System.currentTimeMillis() / 1000));
				entry.put("media", "http://" + address() + "/image/" + Json.str(j, "id"));
				entry.put("media_thumb", "http://" + address() + "/image_thumb/" + Json.str(j, "id"));
			} else if ("location".equals(type)) {
				entry.put("text", Json.write(Json.obj("latitude", j.get("latitude"), "longitude", j.get("longitude"), "acc", j.get("acc"))));
			}
			rid = record(conversation(me.name, to, channel[0]), entry);
		}
		Map<String, Object> out = new LinkedHashMap<>(j);
		out.putIfAbsent("author_full_name", me.fullName);
		out.put("rid", rid);
		if (!out.containsKey("sts") && !out.containsKey("timestamp")) {
			out.put("sts", System.currentTimeMillis() / 1000);
		}
		// A kept message's id (BaseMessage's "message_id"): the app's filter of repeated messages tells a sender's texts apart by it.
		if (rid > 0) {
			out.putIfAbsent("message_id", rid);
		}
		if (channel[0]) {
			// The author names a channel message's speaker; a direct message's sender is its frame's "un"
			// (the app's notifications take a message with an author for a channel's).
			out.put("author", me.name);
			out.put("channel", true);
			// The message's id in the channel (BaseMessage's "message_id"; the app drops channel texts without one).
			out.putIfAbsent("message_id", rid);
			Accounts.Channel ch = accounts.channel(to);
			out.put("to", ch.name);
			if ("text_message".equals(cmd)) {
				out.put("command", "channel_text_message");
			} else if ("alert".equals(cmd)) {
				out.put("command", "channel_alert");
			}
		}
		Map<String, Object> call = keep && channel[0] ? callFor(me, accounts.channel(to), j, out) : null;
		for (String t : targets) {
			deliver(t, Frame.of(out, "un", channel[0] ? accounts.channel(to).name : me.name));
		}
		Map<String, Object> answer = Json.obj("rid", rid, "recipients", targets.size());
		if (call != null) {
			answer.put("call_id", call.get("id"));
		}
		return answer;
	}

	/**
	 * A body sealed for a user: its frame names no recipient and this server can't open it, so it goes as it came
	 * (key, ocl, icl; the sender in un) to the online users who published a key; only the one whose key sealed it opens it.
	 */
	private Map<String, Object> relaySealed(String from, Frame f) {
		int n = 0;
		for (Accounts.User u : from == null ? List.<Accounts.User>of() : accounts.users.values()) {
			if (u.publicKey != null && !Accounts.key(u.name).equals(Accounts.key(from)) && online(u.name)) {
				deliver(u.name, new Frame("json").set("un", from).set("key", f.get("key")).set("ocl", f.get("ocl")).set("icl", f.get("icl")).body(f.body));
				n++;
			}
		}
		return n == 0 ? Json.obj("error", "not found") : Json.obj("rid", 0, "recipients", n);
	}

	private Object startVoice(Accounts.User me, Map<String, Object> j) {
		Voice open = voices.get(Accounts.key(me.name) + "/" + Json.str(j, "message_id"));
		if (open != null) {
			// The same start by the other transport (ConnectRequest tries UDP and TCP at once): answered, not sent on again.
			return open.answer;
		}
		String to = Json.str(j, "to");
		boolean[] channel = {false};
		List<String> targets = targets(me, to, channel);
		if (targets == null) {
			return Json.obj("error", "not found");
		}
		Voice v = new Voice();
		v.from = me.name;
		v.channel = channel[0] ? accounts.channel(to).name : null;
		v.relayId = ids.incrementAndGet();
		v.targets = targets;
		v.start = new LinkedHashMap<>(j);
		voices.put(Accounts.key(me.name) + "/" + Json.str(j, "message_id"), v);
		Map<String, Object> out = new LinkedHashMap<>(j);
		out.put("message_id", String.valueOf(v.relayId));
		out.putIfAbsent("author_full_name", me.fullName);
		out.put("channel", v.channel != null);
		if (v.channel != null) {
			out.put("author", me.name);
			out.put("to", v.channel);
			// Its server id, by which the channel's members rate it (a vote's vid); a direct message carries its sender's.
			out.putIfAbsent("uid", String.valueOf(v.relayId));
		}
		Map<String, Object> call = callFor(me, accounts.channel(v.channel), j, out);
		if (call != null) {
			// The members hear which call it counts for (a dispatcher's queue shows that call's message playing).
			out.put("call_id", call.get("id"));
		}
		for (String t : targets) {
			deliver(t, Frame.of(out, "un", v.channel != null ? v.channel : me.name));
		}
		Map<String, Object> answer = Json.obj("message_id", Json.str(j, "message_id"), "recipients", targets.size());
		if (call != null) {
			// ConnectRequest reads it: the caller's call that the message opened or joined.
			answer.put("call_id", call.get("id"));
		}
		v.answer = answer;
		return answer;
	}

	private void audio(String user, Frame f) {
		Voice v = voices.get(Accounts.key(user) + "/" + f.getInt("mid"));
		if (v == null) {
			return;
		}
		v.packets++;
		v.audio.write(f.body, 0, f.body.length);
		Frame out = new Frame("a").set("un", v.channel != null ? v.channel : v.from).set("mid", v.relayId).set("pid", f.getInt("pid"))
				.set("dur", f.get("dur")).body(f.body);
		for (String t : v.targets) {
			deliver(t, out);
		}
	}

	private Object endVoice(Accounts.User me, Map<String, Object> j) {
		Voice v = voices.remove(Accounts.key(me.name) + "/" + Json.str(j, "message_id"));
		if (v == null) {
			return Json.obj("error", "not found");
		}
		Map<String, Object> out = new LinkedHashMap<>(j);
		out.put("message_id", String.valueOf(v.relayId));
		if (v.channel != null) {
			out.put("author", me.name);
			out.put("to", v.channel);
		}
		for (String t : v.targets) {
			deliver(t, Frame.of(out, "un", v.channel != null ? v.channel : me.name));
		}
		Map<String, Object> entry = Json.obj("sender", me.name, "type", "audio", "codec", Json.str(v.start, "codec"),
				"codec_header", Json.str(v.start, "codec_header"), "duration", Json.num(v.start, "duration", 0), "recipients", v.targets.size());
		long rid = record(conversation(me.name, v.channel != null ? v.channel : Json.str(v.start, "to"), v.channel != null), entry);
		// The audio frames as they came, one after another, for the history download.
		stored.put("m:" + rid, v.audio.toByteArray());
		entry.put("media", "http://" + address() + "/media/" + rid);
		return Json.obj("rid", rid, "packets", v.packets);
	}

	/**
	 * The call of a dispatch channel that a message counts for: the one it names (call_id), else, for a member who is
	 * not a dispatcher, his open call, opened PENDING for his first message. The call keeps the message (with its time)
	 * and its other dispatchers get call_update. Null on another channel, or for a dispatcher's message naming no call.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> callFor(Accounts.User me, Accounts.Channel ch, Map<String, Object> j, Map<String, Object> message) {
		if (ch == null || ch.dispatchers.isEmpty()) {
			return null;
		}
		Map<String, Object> call = ch.calls.get(Json.num(j, "call_id", -1));
		if (call == null && !has(ch.dispatchers, me.name)) {
			List<Object> own = openCalls(ch, me.name);
			if (own.isEmpty()) {
				long id = ids.incrementAndGet();
				call = Json.obj("id", id, "status", "pending", "user", me.name, "dispatcher", "", "messages", new ArrayList<>());
				ch.calls.put(id, call);
			} else {
				call = (Map<String, Object>) own.get(0);
			}
		}
		if (call == null) {
			return null;
		}
		Map<String, Object> kept = new LinkedHashMap<>(message);
		kept.putIfAbsent("sts", System.currentTimeMillis() / 1000);
		((List<Object>) call.get("messages")).add(kept);
		for (String d : ch.dispatchers) {
			if (!Accounts.key(d).equals(Accounts.key(me.name)) && online(d)) {
				deliver(d, Frame.of(Json.obj("command", "call_update", "call", call), "un", ch.name));
			}
		}
		return call;
	}

	/** A dispatch channel's open calls that the user sees: a dispatcher all of them, another member his own. */
	private List<Object> openCalls(Accounts.Channel ch, String user) {
		List<Object> open = new ArrayList<>();
		for (Map<String, Object> call : ch.calls.values()) {
			if (has(ch.dispatchers, user) || Accounts.key(Json.str(call, "user")).equals(Accounts.key(user))) {
				open.add(call);
			}
		}
		return open;
	}

	/**
	 * get_calls, take_call and end_call (DispatchRequest, sent to the channel's location): a dispatcher takes a call
	 * (another's active call is "taken"); the dispatcher or the caller ends it, which closes it. The call's caller and
	 * the channel's dispatchers online hear of it (call_taken, call_ended), but not the one who asked.
	 */
	private Object dispatchCall(Accounts.User me, Accounts.Channel ch, String cmd, Map<String, Object> j) {
		if (ch == null || ch.dispatchers.isEmpty() || !ch.members.contains(me.name)) {
			return Json.obj("error", "not found");
		}
		if ("get_calls".equals(cmd)) {
			return Json.obj("calls", openCalls(ch, me.name));
		}
		Map<String, Object> call = ch.calls.get(Json.num(j, "id", -1));
		boolean dispatcher = has(ch.dispatchers, me.name);
		if (call == null || !dispatcher && !Accounts.key(Json.str(call, "user")).equals(Accounts.key(me.name))) {
			return Json.obj("error", "not found");
		}
		Map<String, Object> change;
		if ("take_call".equals(cmd)) {
			if (!dispatcher) {
				return Json.obj("error", "not allowed");
			}
			if ("active".equals(call.get("status")) && !Accounts.key(Json.str(call, "dispatcher")).equals(Accounts.key(me.name))) {
				return Json.obj("error", "taken");
			}
			call.put("status", "active");
			call.put("dispatcher", me.name);
			change = Json.obj("command", "call_taken", "id", call.get("id"), "user", call.get("user"), "dispatcher", me.name);
		} else {
			ch.calls.remove(Json.num(call, "id", -1));
			call.put("status", "ended");
			change = Json.obj("command", "call_ended", "id", call.get("id"), "reason", Json.str(j, "reason"));
		}
		java.util.Set<String> told = new java.util.LinkedHashSet<>(ch.dispatchers);
		told.add(Json.str(call, "user"));
		for (String m : told) {
			if (!Accounts.key(m).equals(Accounts.key(me.name)) && online(m)) {
				deliver(m, Frame.of(change, "un", ch.name));
			}
		}
		return "take_call".equals(cmd) ? Json.obj("call", call) : Json.obj();
	}

	/** The channel comes from "to" or "channel", or from the channel port it was sent to (EmergencyMessage sends only the id). */
	private Object emergency(Accounts.User me, String cmd, Map<String, Object> j) {
		String to = !Json.str(j, "to").isEmpty() ? Json.str(j, "to") : Json.str(j, "channel");
		Accounts.Channel ch = accounts.channel(to);
		if (ch == null || !ch.members.contains(me.name)) {
			return Json.obj("error", "not found");
		}
		String id = Json.str(j, "emergency_id").isEmpty() ? "e" + ids.incrementAndGet() : Json.str(j, "emergency_id");
		Map<String, Object> msg = new LinkedHashMap<>(j);
		msg.put("to", ch.name);
		msg.put("emergency_id", id);
		msg.put("author", me.name);
		msg.put("author_full_name", me.fullName);
		if ("emergency_start".equals(cmd)) {
			ch.emergencies.put(id, msg);
		} else {
			ch.emergencies.remove(id);
		}
		// Every member hears of it, connected or not.
		for (String m : ch.members) {
			if (!m.equals(me.name)) {
				deliver(m, Frame.of(msg, "un", ch.name));
			}
		}
		return Json.obj("emergency_id", id);
	}

	private Object uploadImage(Frame f, byte[] img) {
		if (img == null || img.length == 0) {
			return Json.obj("error", "empty");
		}
		String id = f.get("id") != null ? f.get("id") : "img" + ids.incrementAndGet();
		boolean thumb = "upload_image_thumb".equals(f.get("cmd"));
		stored.put((thumb ? "t:" : "f:") + id, img);
		// A download that waits for it goes on.
		notifyAll();
		return Json.obj("id", id, "server", address());
	}

	private Object offline(Accounts.User me, Frame f, Origin o) {
		Conn c = o.conn;
		List<Frame> kept;
		synchronized (me.offline) {
			kept = new ArrayList<>(me.offline);
			me.offline.clear();
		}
		Conn target = pipes.get(Accounts.key(me.name));
		reply(f, Frame.of(Json.obj("count", kept.size())), o);
		for (Frame k : kept) {
			if (target != null && target != c) {
				target.send(k);
			} else {
				reply(new Frame(), k, o);
			}
		}
		return null;
	}

	/**
	 * A user's reputation is the number of messages they sent (in the channel, or anywhere), rep6m those of the last
	 * 182 days; rank is 1 + the number of users with more (0 for none sent). The named users, or the top ones.
	 */
	private Object reputation(String channel, List<String> users, long perPage) {
		if (!channel.isEmpty() && accounts.channel(channel) == null) {
			return Json.obj("error", "not found");
		}
		long since = System.currentTimeMillis() / 1000 - 182L * 86400;
		Map<String, long[]> counts = new LinkedHashMap<>();
		for (Map.Entry<String, List<Map<String, Object>>> e : history.entrySet()) {
			if (channel.isEmpty() || e.getKey().equals("c:" + Accounts.key(channel))) {
				for (Map<String, Object> m : e.getValue()) {
					long[] c = counts.computeIfAbsent(Json.str(m, "sender"), k -> new long[2]);
					c[0]++;
					c[1] += Json.num(m, "ts", 0) >= since ? 1 : 0;
				}
			}
		}
		List<String> names = users != null ? users : new ArrayList<>(counts.keySet());
		names.sort((a, b) -> Long.compare(counts.getOrDefault(b, new long[2])[0], counts.getOrDefault(a, new long[2])[0]));
		List<Object> data = new ArrayList<>();
		for (String n : names.subList(0, (int) Math.min(names.size(), perPage))) {
			long[] c = counts.getOrDefault(n, new long[2]);
			long rank = 1;
			long rank6m = 1;
			for (long[] o : counts.values()) {
				rank += o[0] > c[0] ? 1 : 0;
				rank6m += o[1] > c[1] ? 1 : 0;
			}
			data.add(Json.obj("to", n, "rep", c[0], "rank", c[0] > 0 ? rank : 0, "rep6m", c[1], "rank6m", c[1] > 0 ? rank6m : 0));
		}
		return Json.obj("data", data);
	}

	private Object loadHistory(Accounts.User me, Map<String, Object> j) {
		boolean channel = j.containsKey("channel");
		String with = channel ? Json.str(j, "channel") : Json.str(j, "user");
		if (channel ? accounts.channel(with) == null || !accounts.channel(with).members.contains(me.name) : accounts.user(with) == null) {
			return Json.obj("error", "not found");
		}
		List<Map<String, Object>> all = history.getOrDefault(conversation(me.name, with, channel), List.of());
		long start = Json.num(j, "start", 0);
		long stop = Json.num(j, "stop", 0);
		long limit = Json.num(j, "limit", 50);
		List<Map<String, Object>> out = new ArrayList<>();
		for (int k = all.size() - 1; k >= 0 && out.size() < limit; k--) {
			long rid = Json.num(all.get(k), "rid", 0);
			if ((start <= 0 || rid < start) && rid > stop) {
				out.add(0, all.get(k));
			}
		}
		return Json.obj("messages", out);
	}

	// --- HTTP side ---------------------------------------------------------------------------

	/** GET channels-names?channels=A,B (the channels that an invite link names): those that exist, as [{"channel":NAME}]. */
	synchronized List<Object> channelNames(String names) {
		List<Object> found = new ArrayList<>();
		for (String name : names.split(",")) {
			Accounts.Channel ch = accounts.channel(name);
			if (ch != null && !ch.adhoc) {
				found.add(Json.obj("channel", ch.name));
			}
		}
		return found;
	}

	/** The channel search's form: parallel arrays, matching names that contain the text (all for an empty text). */
	synchronized Map<String, Object> searchChannels(String text) {
		List<Object> names = new ArrayList<>();
		List<Object> counts = new ArrayList<>();
		List<Object> owners = new ArrayList<>();
		List<Object> online = new ArrayList<>();
		List<Accounts.Channel> found = new ArrayList<>();
		for (Accounts.Channel ch : accounts.channels.values()) {
			if (!ch.adhoc && Accounts.key(ch.name).contains(Accounts.key(text))) {
				found.add(ch);
			}
		}
		found.sort((a, b) -> b.members.size() - a.members.size());
		for (Accounts.Channel ch : found) {
			names.add(ch.name);
			counts.add(ch.members.size());
			owners.add(ch.members.isEmpty() ? "" : ch.members.iterator().next());
			online.add(ch.connected.size());
		}
		return Json.obj("channel_list", names, "subscribers", counts, "owner", owners, "channel_online", online);
	}

	/** The custom-network config that ServerConfig downloads (download/android-servers.config). */
	String serversConfig() {
		return Json.write(Json.obj("web", "http://" + address() + "/", "logins", List.of(address()), "supernodes", List.of(address()),
				"network", accounts.network, "update", ""));
	}

	/** GET app/aso/KEY/credentials (CredentialsFetcher): the credentials of the user whose sign-in key it is; null for an unknown key. */
	synchronized Map<String, Object> signInCredentials(String key) {
		for (Accounts.User u : accounts.users.values()) {
			if (!key.isEmpty() && key.equals(u.signInKey)) {
				return Json.obj("code", "200", "network", accounts.network, "username", u.name, "password", u.password);
			}
		}
		return null;
	}

	/**
	 * POST {web}user/invite (InviteSender): a user invites a coworker by email or phone; the coworker gets an account
	 * (no password until they take the sign-on link) named after the address, and the answer names it.
	 */
	synchronized Map<String, Object> invite(Map<String, Object> j) {
		String email = Json.str(j, "email");
		String phone = Json.str(j, "phone");
		if (accounts.user(Json.str(j, "username")) == null) {
			return Json.obj("status", "Forbidden", "code", 403);
		}
		if (email.isEmpty() == phone.isEmpty() || !email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return Json.obj("status", "Bad Request", "code", 400);
		}
		String base = (email.isEmpty() ? Json.str(j, "fullName") : email.substring(0, email.indexOf('@'))).toLowerCase().replaceAll("[^a-z0-9]", "");
		String name = base;
		for (int n = 2; accounts.user(name) != null; n++) {
			name = base + n;
		}
		Accounts.User u = accounts.addUser(name, "");
		u.fullName = Json.str(j, "fullName");
		u.email = email;
		u.phone = phone;
		return Json.obj("status", "OK", "code", 200, "username", u.name);
	}

	/** The team networks made through network/generate, by name, with their admin. */
	private final Map<String, String> teams = new ConcurrentHashMap<>();
	/** The problem reports posted to report/ (their form fields), oldest first. */
	public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();

	/**
	 * POST network/check/NAME (NetworkVerifier, form admin_email, generate_suggested_name): code 200 while no
	 * network has the name, else 409 with a free name (NAME2, NAME3...) when a suggestion is asked for.
	 */
	synchronized Map<String, Object> checkNetwork(String name, boolean suggest) {
		if (name.matches("[a-z0-9-]+") && !name.equals(accounts.network) && !teams.containsKey(name)) {
			return Json.obj("status", "OK", "code", 200);
		}
		String base = name.toLowerCase().replaceAll("[^a-z0-9-]", "");
		String free = base;
		for (int n = 2; free.isEmpty() || free.equals(accounts.network) || teams.containsKey(free); n++) {
			free = base + n;
		}
		return suggest ? Json.obj("status", "Conflict", "code", 409, "suggested-name", free) : Json.obj("status", "Conflict", "code", 409);
	}

	/**
	 * POST network/generate/NAME (NetworkInviteRequest, JSON username, name, company, email, contacts): a user makes
	 * the team network NAME with themself as its admin; the answer gives the admin's sign-in (the user's own password,
	 * since this server's users sign in to every network), the network's servers config (this server, which serves
	 * every network) and a link for each invited contact.
	 */
	@SuppressWarnings("unchecked")
	synchronized Map<String, Object> generateNetwork(String name, Map<String, Object> j) {
		String admin = Json.str(j, "username");
		if (accounts.user(admin) == null) {
			return Json.obj("status", "Forbidden", "code", 403);
		}
		if (Json.num(checkNetwork(name, false), "code", 500) != 200) {
			return Json.obj("status", "Conflict", "code", 409);
		}
		String password = accounts.user(admin).password;
		teams.put(name, admin);
		Map<String, Object> servers = Json.object(serversConfig());
		servers.put("network", name);
		// An invited contact's link to the network: this server's sign-on address for the network and the contact.
		List<Object> links = new ArrayList<>();
		if (j.get("contacts") instanceof List) {
			for (Object c : (List<?>) j.get("contacts")) {
				String user = c instanceof Map ? Json.str((Map<String, Object>) c, "username") : "";
				if (accounts.user(user) != null) {
					links.add(Json.obj("username", user, "link", "http://" + address() + "/app/aso/" + name + "-" + user));
				}
			}
		}
		return Json.obj("status", "OK", "code", 200, "username", admin, "password", password, "servers", servers, "links", links);
	}

	synchronized Map<String, Object> profileOf(String name) {
		Accounts.User u = accounts.user(name);
		if (u == null) {
			return null;
		}
		Map<String, Object> m = userProfile(u);
		m.put("status", online(u.name) ? u.status : "offline");
		return m;
	}

	synchronized byte[] pictureOf(String name, boolean thumb) {
		Accounts.User u = accounts.user(name);
		return u == null ? null : thumb ? u.thumb : u.picture;
	}

	/** kind: "image", "image_thumb" or "media" (a voice message's audio, by its history id). */
	byte[] media(String kind, String id) {
		return stored.get(("image".equals(kind) ? "f:" : "image_thumb".equals(kind) ? "t:" : "m:") + id);
	}
	/** The shared-message links (share/meta, then share/upload/ID), by id: the share's JSON, its audio once uploaded, its URL. */
	private final Map<String, Map<String, Object>> shares = new ConcurrentHashMap<>();

	/**
	 * POST share/meta (MessageSharer): a user shares voice messages (JSON user, contentLength, title, description,
	 * messages with their offsets in the upload); the answer gives the share's ID, or, when the user shared the same
	 * already, its URL marked duplicate (then the app uploads nothing).
	 */
	synchronized Map<String, Object> shareMeta(Map<String, Object> j) {
		if (accounts.user(Json.str(j, "user")) == null || Json.num(j, "contentLength", 0) <= 0) {
			return Json.obj("status", "error", "error", 400, "message", "bad share request");
		}
		for (Map.Entry<String, Map<String, Object>> e : shares.entrySet()) {
			if (e.getValue().get("url") != null && Json.write(e.getValue().get("request")).equals(Json.write(j))) {
				return Json.obj("status", "success", "ID", e.getKey(), "URL", e.getValue().get("url"), "duplicate", true);
			}
		}
		String id = Long.toHexString(new java.security.SecureRandom().nextLong() & Long.MAX_VALUE);
		shares.put(id, new ConcurrentHashMap<>(Map.of("request", j)));
		return Json.obj("status", "success", "ID", id);
	}

	/** POST share/upload/ID: the shared audio, as long as the share's contentLength; the answer gives its URL under base. */
	@SuppressWarnings("unchecked")
	synchronized Map<String, Object> shareUpload(String id, byte[] audio, String base) {
		Map<String, Object> share = shares.get(id);
		if (share == null || share.containsKey("url")) {
			return Json.obj("status", "error", "error", 404, "message", "no such share");
		}
		if (audio.length != Json.num((Map<String, Object>) share.get("request"), "contentLength", 0)) {
			return Json.obj("status", "error", "error", 400, "message", "length differs from the share's contentLength");
		}
		share.put("audio", audio);
		share.put("url", base + "/s/" + id);
		return Json.obj("status", "success", "URL", share.get("url"));
	}

	/** GET s/ID, a share's link: the shared audio. */
	byte[] sharedAudio(String id) {
		Map<String, Object> share = shares.get(id);
		return share == null ? null : (byte[]) share.get("audio");
	}

	/** The abuse reports posted to abusive-user and abusive-channel (their JSON), oldest first. */
	public final List<Map<String, Object>> abuseReports = new CopyOnWriteArrayList<>();

	/**
	 * POST abusive-user / abusive-channel (AbuseReportSender, JSON user, type, reported_user and/or channel): kept
	 * when the reporter and what it names exist; true then.
	 */
	synchronized boolean reportAbuse(boolean user, Map<String, Object> j) {
		boolean known = accounts.user(Json.str(j, "user")) != null
				&& (user ? accounts.user(Json.str(j, "reported_user")) != null : accounts.channel(Json.str(j, "channel")) != null);
		if (known) {
			abuseReports.add(j);
		}
		return known;
	}
	/** The news and announcements of the network, oldest first: id, ts (seconds), content. */
	private final List<Map<String, Object>> news = new CopyOnWriteArrayList<>();

	/** Posts an announcement to every user's news (what the network's operator writes). */
	public void announce(String text) {
		news.add(Json.obj("id", news.size() + 1, "ts", System.currentTimeMillis() / 1000, "content", text));
	}

	/** GET messages?platform=&product=&version=[&since=] (NewsFetcher): the news posted after since (seconds), now as ts, and the news' name. */
	Map<String, Object> newsSince(long since) {
		List<Object> found = new ArrayList<>();
		for (Map<String, Object> m : news) {
			if (Json.num(m, "ts", 0) > since) {
				found.add(m);
			}
		}
		return Json.obj("ts", System.currentTimeMillis() / 1000, "messages", found, "presentation", Json.obj("name", "Seldezo News"));
	}
	/** The invitations made through the invitation service, by code: the inviter and the addresses invited. */
	public final Map<String, Map<String, Object>> invitations = new ConcurrentHashMap<>();
	/** The long links of the link shortener, by the short link's path. */
	private final Map<String, String> shortLinks = new ConcurrentHashMap<>();

	/**
	 * POST to the invitation service (InvitationSender, JSON from, to, channels, app): a user invites addresses (or
	 * users); the answer's code names the invitation, which the invite link carries.
	 */
	Map<String, Object> invitation(Map<String, Object> j) {
		if (accounts.user(Json.str(j, "from")) == null || Json.strings(j.get("to")).isEmpty()) {
			return Json.obj("error", "bad invitation");
		}
		String code = Long.toString(new java.security.SecureRandom().nextLong() & Long.MAX_VALUE, 36);
		invitations.put(code, j);
		return Json.obj("code", code);
	}

	/**
	 * GET info/CODE (ContactInviteCallback): the invitation of an invite link's code, as the inviting user ("from") and
	 * its channels ([{"name"}]); a code that names a user (his own link, seldezo://NAME?accept) is his, with no channels.
	 * Null for an unknown code.
	 */
	Map<String, Object> invitationInfo(String code) {
		Map<String, Object> invitation = invitations.get(code);
		Accounts.User user = accounts.user(code);
		if (invitation == null && user == null) {
			return null;
		}
		// The invitation's channels as InvitationSender posted them ({"name", "passhash"}); the link gives the names.
		List<Object> channels = new ArrayList<>();
		for (Object channel : invitation != null && invitation.get("channels") instanceof List ? (List<?>) invitation.get("channels") : List.of()) {
			channels.add(Json.obj("name", channel instanceof Map ? ((Map<?, ?>) channel).get("name") : null));
		}
		return Json.obj("from", invitation != null ? Json.str(invitation, "from") : user.name, "channels", channels);
	}

	/**
	 * POST v1/shortLinks?key= (InviteLinks, the dynamic-link shortener; JSON longDynamicLink, suffix): a short link
	 * on the long link's host, which GET of the short link redirects to the long link.
	 */
	Map<String, Object> shortLink(Map<String, Object> j) {
		String link = Json.str(j, "longDynamicLink");
		java.net.URI uri = java.net.URI.create(link);
		String path = Long.toString(new java.security.SecureRandom().nextLong() & Long.MAX_VALUE, 36);
		shortLinks.put(path, link);
		String shortLink = uri.getScheme() + "://" + uri.getHost() + "/" + path;
		return Json.obj("shortLink", shortLink, "previewLink", shortLink + "?d=1");
	}

	/** The long link of a short link's path, or null. */
	String longLink(String path) {
		return shortLinks.get(path);
	}
}
