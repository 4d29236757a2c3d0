package com.seldezo.client.core;

import app.device.Gate;
import app.device.TriggerQueue;
import app.expiry.ProtocolParser;
import app.expiry.Transport;
import app.session.AtomicHolder;
import app.session.BooleanHolder;
import app.session.Counter;
import app.transport.api.Authenticator;
import com.seldezo.client.accounts.BaseAccount;
import com.seldezo.client.core.login.LoginInitResult;
import com.seldezo.client.core.login.ServerCandidate;
import com.seldezo.core.AccountInfo;
import com.seldezo.core.ConnectionParams;
import com.seldezo.core.ServerAddress;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;
import com.seldezo.platform.TcpSocketTransport;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The login exchange. Every login server of the account is tried at once (LoginTask); each
 * attempt opens a TCP (or TLS) connection and sends an LT frame with a "logon" JSON body. The first
 * server that answers keeps its connection, and the credentials go over it in a second "logon".
 * The answer carries the session token, the network name and the backup server list.
 */
public class LoginServerConnector {

	/** The outcome of a sign in; error is null on success. */
	public static final class Result {
		public String error;
		public String token;
		public String network;
		public ServerAddress address;
		public JSONObject response;
	}

	private static final int TIMEOUT = 20000;
	private static volatile int protocolVersion = 2;
	private static volatile String backupServers;

	final ClientCore core;
	/** Off: a failed TLS handshake ends the attempt, so the credentials never go in plain TCP after it. */
	final boolean tlsFallback = false;

	public LoginServerConnector(ClientCore core) {
		this.core = core;
	}

	public static int getProtocolVersion() {
		return protocolVersion;
	}

	/** A user name is 1 to 64 characters, with no space at either end and no control character. */
	public static boolean isValidUsername(String name) {
		if (name == null || name.isEmpty() || name.length() > 64 || !name.trim().equals(name)) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			if (Character.isISOControl(name.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/** The backup servers named by the last login server that answered, or null. */
	public static ConnectionParams getBackupServers(Object config, Object cancel) {
		return ConnectionParams.parse(backupServers, true);
	}

	static Authenticator fetchKey(LoginServerConnector owner, AccountInfo config, ServerAddress server, TriggerQueue cancel) {
		if (cancel.isTriggered()) {
			return null;
		}
		PublicKeyRequest request = PublicKeyRequest.createForUser(owner.core, server, null);
		request.run();
		return request.getPublicKey();
	}

	/** Opens a connection; a failed TLS connection is tried once more in plain TCP when allowed. */
	static Transport connect(ServerAddress server, TriggerQueue cancel, BooleanHolder tls, boolean tlsFallback, String host) {
		if (cancel.isTriggered()) {
			return null;
		}
		TcpSocketTransport transport = new TcpSocketTransport();
		if (transport.offer(new ServerAddress(server, tls.isEnabled(), host))) {
			transport.setTimeout(TIMEOUT);
			return transport;
		}
		transport.close();
		if (tls.isEnabled() && tlsFallback && transport.isTlsError() && !cancel.isTriggered()) {
			tls.setEnabled(false);
			return connect(server, cancel, tls, false, host);
		}
		return null;
	}

	/** Builds an LT frame holding a JSON body. */
	static byte[] frame(String json) {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		byte[] head = ("LT\nct:json\ncl:" + body.length + "\n\n").getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[head.length + body.length];
		System.arraycopy(head, 0, out, 0, head.length);
		System.arraycopy(body, 0, out, head.length, body.length);
		return out;
	}

	/** Sends one request frame and returns the JSON body of the answer; a signed answer is checked with key. */
	static String request(Transport transport, JSONObject json, Authenticator key, TriggerQueue cancel) throws IOException {
		byte[] data = frame(json.toString());
		if (!transport.write(data, 0, data.length)) {
			throw new IOException("can't send");
		}
		ProtocolParser parser = new ProtocolParser();
		if (!ProtocolParser.readFrom(transport, parser, TIMEOUT, true, new BooleanHolder(), cancel, null) || parser.getType() != 0) {
			throw new IOException("no response");
		}
		if (key != null && !parser.verify(key)) {
			throw new IOException("bad signature");
		}
		return parser.getBodyString();
	}

	/**
	 * The first "logon" of an attempt. Without credentials it only opens the session; servers of
	 * the old protocol need the credentials in it and answer "invalid username" otherwise.
	 */
	static String exchange(Transport transport, String username, String password, String version, boolean compress, boolean useKey, boolean flagS,
			Authenticator key, boolean flagT, Object extra, TriggerQueue cancel) throws IOException {
		try {
			JSONObject json = new JSONObject();
			json.put("command", "logon");
			json.put("v", protocolVersion);
			json.put("version", version);
			json.put("compress", compress);
			json.put("signed", useKey);
			json.put("s", flagS);
			json.put("t", flagT);
			if (username != null) {
				json.put("username", username);
				json.put("password", password);
			}
			return request(transport, json, key, cancel);
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		}
	}

	private static List<ServerCandidate> candidates(BaseAccount account) {
		List<ServerCandidate> list = new ArrayList<>();
		AccountInfo info = account.getCustomization();
		ServerAddress[] servers = info != null ? info.getContacts() : null;
		if (servers != null) {
			for (ServerAddress s : servers) {
				list.add(new ServerCandidate(s, s.isPrimary(), false));
			}
			ServerAddress[] backup = info.getMembers();
			if (backup != null) {
				for (ServerAddress s : backup) {
					list.add(new ServerCandidate(s, false, true));
				}
			}
		}
		if (list.isEmpty() && !ImageUtils.isEmpty(account.getNetworkUrl())) {
			list.add(new ServerCandidate(new ServerAddress(account.getNetworkUrl()), true, false));
		}
		// The public network (no customization, no URL): its login servers, each on every port that it lists.
		if (list.isEmpty()) {
			AccountInfo defaults = AppGlobals.getDefaultListener();
			for (ServerAddress s : defaults.getContacts()) {
				for (int port : defaults.getFlags()) {
					ServerAddress address = new ServerAddress(s);
					address.setPort(port);
					list.add(new ServerCandidate(address, s.isPrimary(), false));
				}
			}
		}
		Collections.sort(list);
		return list;
	}

	/** Signs the account in; blocks until a server answers or every attempt failed. */
	public Result login(BaseAccount account, String password) {
		Result result = new Result();
		List<ServerCandidate> list = candidates(account);
		if (list.isEmpty()) {
			result.error = "no servers";
			return result;
		}
		String username = account.getUsername();
		AccountInfo info = account.getCustomization();
		boolean useKey = info != null && info.isReady();
		AtomicHolder<Object> errors = new AtomicHolder<>();
		AtomicHolder<LoginInitResult> winner = new AtomicHolder<>();
		AtomicHolder<LoginInitResult> failures = new AtomicHolder<>();
		Gate throttler = new Gate();
		Gate lock = new Gate();
		int primaries = 0;
		for (ServerCandidate c : list) {
			if (!c.getBackup()) {
				primaries++;
			}
		}
		// Backup servers wait up to 500 ms while primary attempts are pending.
		Counter pending = new Counter(primaries);
		Counter attempts = new Counter(list.size());
		for (ServerCandidate c : list) {
			new LoginTask(this, "login " + c, c.getBackup(), c.getState(), throttler, pending, c.getAddress(), useKey, info, errors, account,
					c.getAddress().isPrimary(), c.getAddress().getTag(), String.valueOf(protocolVersion), true, false, false, true, username, password,
					c, winner, lock, list, failures, attempts).start();
		}
		synchronized (lock) {
			while (attempts.getValue() > 0 && winner.get() == null) {
				lock.waitFor(1000);
			}
		}
		LoginInitResult init = winner.get();
		if (init == null || init.getSocket() == null) {
			LoginInitResult failed = init != null ? init : failures.get();
			Object error = errors.get();
			result.error = failed != null ? failed.getResponse().optString("error", "can't connect")
					: error instanceof Throwable ? ((Throwable) error).getMessage() : "can't connect";
			return result;
		}
		Transport socket = init.getSocket();
		try {
			JSONObject response = init.getResponse();
			if (response.optString("error", "").isEmpty() && !response.has("token")) {
				JSONObject json = new JSONObject();
				json.put("command", "logon");
				json.put("v", protocolVersion);
				json.put("username", username);
				json.put("password", password != null ? password : "");
				response = new JSONObject(request(socket, json, null, new TriggerQueue()));
			}
			result.response = response;
			result.error = response.optString("error", "").isEmpty() ? null : response.optString("error");
			result.token = response.optString("token", null);
			result.network = response.optString("network", null);
			result.address = init.getAddress();
			if (response.has("backup")) {
				backupServers = response.optString("backup");
			}
			if (response.has("v")) {
				protocolVersion = response.optInt("v", protocolVersion);
			}
		} catch (IOException | JSONException e) {
			result.error = e.getMessage();
		} finally {
			socket.close();
		}
		return result;
	}

	/** Signs in with the account's password, then sets the new one ("change_password"), over the first server that connects. */
	public Result changePassword(BaseAccount account, String newPassword) {
		return overFirstServer(account, socket -> {
			JSONObject response = new JSONObject(exchange(socket, account.getUsername(), account.getAuthToken(), String.valueOf(protocolVersion), false, false, false, null, false, null, new TriggerQueue()));
			if (response.optString("error", "").isEmpty()) {
				JSONObject json = new JSONObject();
				json.put("command", "change_password");
				json.put("v", protocolVersion);
				json.put("password", newPassword);
				response = new JSONObject(request(socket, json, null, new TriggerQueue()));
			}
			return response;
		});
	}

	/** Creates an account with the "register" command over the first server that connects. */
	public Result register(String username, String password, String email, String phone) {
		// On the public network, where the sign-up screen signs the new account in.
		BaseAccount account = new BaseAccount();
		account.setUsername(username);
		return overFirstServer(account, socket -> {
			JSONObject json = new JSONObject();
			json.put("command", "register");
			json.put("v", protocolVersion);
			json.put("username", username);
			json.put("password", password);
			json.put("email", email);
			json.put("phone", phone);
			return new JSONObject(request(socket, json, null, new TriggerQueue()));
		});
	}

	/** One exchange on a connected socket; its answer becomes the result. */
	private interface Exchange {
		JSONObject run(Transport socket) throws IOException, JSONException;
	}

	/** Runs the exchange on the account's first server that connects; the result carries its answer or error and the server. */
	private Result overFirstServer(BaseAccount account, Exchange exchange) {
		Result result = new Result();
		for (ServerCandidate c : candidates(account)) {
			Transport socket = connect(c.getAddress(), c.getState(), new BooleanHolder(c.getAddress().isPrimary()), tlsFallback, c.getAddress().getTag());
			if (socket == null) {
				continue;
			}
			try {
				JSONObject response = exchange.run(socket);
				result.response = response;
				result.error = response.optString("error", "").isEmpty() ? null : response.optString("error");
				result.address = c.getAddress();
				return result;
			} catch (IOException | JSONException e) {
				result.error = e.getMessage();
			} finally {
				socket.close();
			}
		}
		if (result.error == null) {
			result.error = "can't connect";
		}
		return result;
	}
}
