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

	final Accounts accounts;
	private final KeyPair keys;
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final Map<String, String> cookies = new ConcurrentHashMap<>();
	private final Map<String, Conn> pipes = new ConcurrentHashMap<>();
	private final Map<String, UdpPeer> udpPeers = new ConcurrentHashMap<>();
	private final Map<String, Voice> voices = new ConcurrentHashMap<>();
	/** Uploaded images (f: full, t: thumbnail) and voice messages' audio (m:), by id. */
	private final Map<String, byte[]> stored = new ConcurrentHashMap<>();
	private final Map<String, List<Map<String, Object>>> history = new ConcurrentHashMap<>();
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
	 * Where a user's relay keep-alives (rlka) come from. Without TLS the client keeps no TCP pipe
	 * (SubscribeTask detaches only a secure connection), so pushes go there by UDP.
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
	private String address() {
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
				// No TLS here (a ClientHello starts with 0x16): closing makes the client retry in plain TCP.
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
						pipes.remove(Accounts.key(c.user));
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

	/** A relay keep-alive names the connection cookie; its exact bytes are echoed, as the client compares them. */
	private boolean rlka(DatagramPacket p, Listener l) throws IOException {
		String text = new String(p.getData(), 0, Math.min(p.getLength(), 64), StandardCharsets.UTF_8);
		if (!text.startsWith("LT\nct:rlka\n")) {
			return false;
		}
		List<Frame> frames = Frame.readAll(p.getData(), p.getLength());
		String owner = frames.isEmpty() || frames.get(0).get("tk") == null ? null : cookies.get(frames.get(0).get("tk"));
		if (owner != null) {
			l.udp.send(new DatagramPacket(p.getData(), 0, p.getLength(), p.getSocketAddress()));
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
		return true;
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
	private boolean online(String user) {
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
		} catch (RuntimeException e) {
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
				return (j.containsKey("users") || j.containsKey("channels")) && !j.containsKey("did") ? watch(me, j) : subscribe(me, j, f, o);
			case "unsubscribe":
				// The session ends (StatusUnsubscribe at sign out).
				pipes.remove(Accounts.key(me.name));
				udpPeers.remove(Accounts.key(me.name));
				setStatus(me.name, "offline", null);
				return Json.obj();
			case "part_unsubscribe":
				return Json.obj();
			case "status_update":
				if (!Json.str(j, "public_key").isEmpty()) {
					me.publicKey = Json.str(j, "public_key");
				}
				setStatus(me.name, Json.str(j, "status").isEmpty() ? "online" : Json.str(j, "status"), Json.str(j, "status_message"));
				return Json.obj();
			case "add_contact":
				return addContact(me, j);
			case "remove_contact":
				return removeContact(me, j);
			case "decline_contact":
				return decline(me, j);
			case "find_username":
			case "find_node":
				return findUser(Json.str(j, "username"));
			case "find_channel":
				return findChannel(Json.str(j, "name"));
			case "channel_connect":
				return channelConnect(me, Json.str(j, "name"), true);
			case "channel_disconnect":
				return channelConnect(me, Json.str(j, "name"), false);
			case "get_subscribers_ex":
				return subscribers(Json.str(j, "channel").isEmpty() ? Json.str(j, "name") : Json.str(j, "channel"));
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
				byte[] img = stored.get((cmd.endsWith("_thumb") ? "t:" : "f:") + Json.str(j, "id"));
				return img == null ? Json.obj("error", "not found") : new Frame("image").body(img);
			}
			case "offline_get":
				return offline(me, f, o);
			case "load_history":
				return loadHistory(me, j);
			case "emergency_start":
			case "emergency_end":
				return emergency(me, cmd, j);
			case "get_emergencies": {
				Accounts.Channel ch = accounts.channel(Json.str(j, "channel"));
				if (ch == null || !ch.members.contains(me.name)) {
					return Json.obj("error", "not found");
				}
				return Json.obj("emergencies", new ArrayList<>(ch.emergencies.values()));
			}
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
			m.put("location", List.of(address()));
		}
		if (u.publicKey != null) {
			m.put("public_key", u.publicKey);
		}
		return m;
	}

	/**
	 * A channel's payload: the users online ("connected"), the one who just left ("disconnected")
	 * and a hash of the whole online list ("listhash").
	 */
	private Map<String, Object> channelStatus(Accounts.Channel ch, String left) {
		List<String> online = new ArrayList<>(ch.connected);
		java.util.Collections.sort(online);
		Map<String, Object> m = Json.obj("command", "status_update", "name", ch.name, "status", "online",
				"users_online", online.size(), "users_total", ch.members.size(), "connected", online,
				"disconnected", left == null ? List.of() : List.of(left), "listhash", Integer.toHexString(online.hashCode()),
				"location", List.of(address(ch)), "public_key", serverKey(), "profile_ts", 1);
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
				deliver(me.name, Frame.of(channelStatus(ch, null), "un", ch.name));
			}
		}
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
				deliver(me.name, Frame.of(channelStatus(ch, null), "un", ch.name));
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
		if (message != null && !message.isEmpty()) {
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
				deliver(m, Frame.of(channelStatus(ch, left), "un", ch.name));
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
			deliver(me.name, Frame.of(channelStatus(ch, null), "un", ch.name));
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
		boolean changed = connect ? ch.connected.add(me.name) : ch.connected.remove(me.name);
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

	/** The JSON part names the picture and its thumbnail by offset and size in the data after it. */
	private Object updateProfile(Accounts.User me, Map<String, Object> j, byte[] data) {
		Object p = j.get("profile");
		if (p instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> profile = new LinkedHashMap<>((Map<String, Object>) p);
			profile.remove("user");
			me.profile.putAll(profile);
			if (!Json.str(profile, "name").isEmpty()) {
				me.fullName = Json.str(profile, "name");
			}
		}
		if (Json.bool(j, "delete_picture")) {
			me.picture = null;
			me.thumb = null;
			me.profile.remove("picture");
			me.profile.remove("ti");
		}
		byte[] picture = chunk(j.get("picture"), data);
		if (picture != null) {
			me.picture = picture;
			me.thumb = chunk(j.get("picture_thumb"), data);
			me.profile.put("picture", "http://" + address() + "/picture/" + me.name);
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
		out.put("author", me.name);
		out.putIfAbsent("author_full_name", me.fullName);
		out.put("rid", rid);
		if (!out.containsKey("sts") && !out.containsKey("timestamp")) {
			out.put("sts", System.currentTimeMillis() / 1000);
		}
		if (channel[0]) {
			out.put("channel", true);
			Accounts.Channel ch = accounts.channel(to);
			out.put("to", ch.name);
			if ("text_message".equals(cmd)) {
				out.put("command", "channel_text_message");
			} else if ("alert".equals(cmd)) {
				out.put("command", "channel_alert");
			}
		}
		for (String t : targets) {
			deliver(t, Frame.of(out, "un", channel[0] ? accounts.channel(to).name : me.name));
		}
		return Json.obj("rid", rid, "recipients", targets.size());
	}

	private Object startVoice(Accounts.User me, Map<String, Object> j) {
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
		out.put("author", me.name);
		out.putIfAbsent("author_full_name", me.fullName);
		out.put("channel", v.channel != null);
		if (v.channel != null) {
			out.put("to", v.channel);
		}
		for (String t : targets) {
			deliver(t, Frame.of(out, "un", v.channel != null ? v.channel : me.name));
		}
		return Json.obj("message_id", Json.str(j, "message_id"), "recipients", targets.size());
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
		out.put("author", me.name);
		if (v.channel != null) {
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
}
