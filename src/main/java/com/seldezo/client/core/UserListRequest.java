/*
 * Fetches a paged, optionally filtered list of users for a name. Mode 1 asks for blocked users, 2
 * for trusted, 5 for muted, and 6 for channel alert subscribers. Mode 6 uses an attempt with no
 * address and newPacket(0), sent plain or encrypted with the account public key. The other modes
 * send over TCP to a copy of the talk session's server address. onResponse turns the reply array
 * into UserEntry objects, drops expired entries and adjusts the total. Callers read users, count,
 * error and loaded through the getters.
 */
package com.seldezo.client.core;

import com.seldezo.core.ServerAddress;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.ImageUtils;

import app.device.Clock;
import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.TcpConnection;
import app.expiry.VoiceConnection;
import app.session.ObjectArrayList;
import app.session.StringUtils;
import app.transport.api.Authenticator;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserListRequest extends BaseConnection {
	public static class UserEntry {
		private String name;
		private String statusText;
		private long timestamp;
		private long timeout;
		private int count;
		private int level;

		public UserEntry(String name) {
			this.name = name;
		}

		UserEntry(String name, String statusText, long timestamp, long timeout, int count, int level) {
			this.name = name;
			this.statusText = statusText;
			this.timestamp = timestamp;
			this.timeout = timeout;
			this.count = count;
			this.level = level;
		}

		public String getStatusText() {
			return this.statusText;
		}

		public int getCountValue() {
			return this.count;
		}

		public String getName() {
			return this.name;
		}

		public long getTimeout() {
			return this.timeout;
		}

		public int getLevel() {
			return this.level;
		}

		public long getTimestamp() {
			return this.timestamp;
		}

		public void setLevel(int userLevel) {
			this.level = userLevel;
		}

		/**
		 * Accepts a JSON object or a bare string and returns null for anything else or for an
		 * empty name. In mode 6, "l" becomes count and "r" becomes level. In other modes, "t" and
		 * "r" are read as seconds and stored times 1000, so t=90 gives 90000.
		 */
		static UserEntry parse(Object value, int mode) {
			if (value == null) {
				return null;
			}
			if (value instanceof JSONObject) {
				JSONObject obj = (JSONObject) value;
				String name = obj.optString("n");
				if (ImageUtils.isEmpty(name)) {
					return null;
				}
				if (mode == 6) {
					return new UserEntry(name, null, 0, 0, obj.optInt("l"), obj.optInt("r"));
				}
				return new UserEntry(name, obj.optString("m"), obj.optLong("t") * 1000, obj.optLong("r") * 1000, 0, 0);
			}
			if (value instanceof String) {
				String name = (String) value;
				if (ImageUtils.isEmpty(name)) {
					return null;
				}
				return new UserEntry(name, null, 0, 0, 0, 0);
			}
			return null;
		}
	}

	private String filter;

	private int offset;

	private int limit;

	private String name;

	private int mode;

	private String error;

	private int count;

	private ObjectArrayList users;

	private boolean loaded;

	/**
	 * In modes other than 6, no attempt is queued when the session has no server address.
	 */
	public UserListRequest(ClientCore session, int mode, String channel, int offset, int limit, String filter) {
		super(session);
		this.mode = mode;
		this.name = channel;
		this.offset = offset;
		this.limit = limit;
		this.filter = filter;
		if (mode == 6) {
			attempts.add(new BaseConnection.Attempt());
		}
		else {
			ServerAddress addr = this.session.getTalkSession().getServer();
			if (addr != null) {
				attempts.add(new BaseConnection.Attempt(new ServerAddress(addr)));
			}
		}
	}

	/**
	 * A mode outside 1, 2, 5 and 6 leaves the command empty. offset and limit are sent only when
	 * positive. A non-empty filter also adds "f":1.
	 */
	private static byte[] buildRequestBytes(int mode, String name, int offset, int limit, String filter) {
		StringBuffer b = new StringBuffer();

		b.append("{\"");
		b.append("command");
		b.append("\":\"");
		switch (mode) {
		case 1:
			b.append("get_blocked_ex");
			break;
		case 2:
			b.append("get_trusted_ex");
			break;
		case 5:
			b.append("get_muted_ex");
			break;
		case 6:
			b.append("get_channel_alert_subscribers");
			break;
		}
		b.append("\",\"");
		b.append("name");
		b.append("\":");
		b.append(JSONObject.quote(name));
		if (offset > 0) {
			b.append(",\"");
			b.append("offset");
			b.append("\":");
			b.append(offset);
		}
		if (limit > 0) {
			b.append(",\"");
			b.append("limit");
			b.append("\":");
			b.append(limit);
		}
		if (!ImageUtils.isEmpty(filter)) {
			b.append(",\"");
			b.append("filter");
			b.append("\":");
			b.append(JSONObject.quote(filter));
			b.append(",\"");
			b.append("f");
			b.append("\":1");
		}

		b.append("}");

		return StringUtils.toUtf8Bytes(b.toString());
	}

	@Override
	protected VoiceConnection createTransport(BaseConnection.Attempt attempt) {
		if (mode == 6) {
			// for channel alerts
			return newPacket(0);
		}
		return new TcpConnection();
	}

	/**
	 * Returns null after setting error whenever no packet can be built, so getError explains why
	 * nothing was sent.
	 */
	@Override
	protected byte[] buildRequest(BaseConnection.Attempt attempt) {
		if (attempt != null) {
			VoiceConnection transport = attempt.transport;
			if (transport != null) {
				// Mode 6 is sent plain when the account is unencrypted. Otherwise it needs the
				// account public key.
				if (mode == 6) {
					if (session.getAccountConfig().isUnencrypted()) {
						return PacketBuilder.buildPlainPacket(
								false,
								buildRequestBytes(mode, name, offset, limit, filter),
								authToken,
								transport.getProtocol(),
								transport.getStatusText(),
								host,
								null, null, null, null,
								null, true);
					}
					Authenticator publicKey = session.getAccountConfig().getPublicKey();
					if (publicKey != null) {
						return PacketBuilder.buildEncryptedPacket(
								false,
								buildRequestBytes(mode, name, offset, limit, filter),
								authToken,
								transport.getProtocol(),
								transport.getStatusText(),
								host,
								null, null, null, null,
								publicKey, true);
					}
					error = "public key is unknown";
				}
				else {
					// A primary address is encrypted with a null key. Any other address needs the
					// active talk stream as its key.
					if (attempt.contact.isPrimary()) {
						return PacketBuilder.buildEncryptedPacket(
								true,
								buildRequestBytes(mode, name, offset, limit, filter),
								authToken,
								transport.getProtocol(),
								transport.getStatusText(),
								host,
								null, null, null, null,
								null, true);
					}
					else {
						Authenticator publicKey = session.getActiveTalkStream();
						if (publicKey != null) {
							return PacketBuilder.buildEncryptedPacket(
								true,
								buildRequestBytes(mode, name, offset, limit, filter),
								authToken,
								transport.getProtocol(),
								transport.getStatusText(),
								host,
								null, null, null, null,
								publicKey, true);
						}
						error = "public key is unknown";
					}
				}
			}
			else {
				error = "can't connect";
			}
		}
		else {
			error = "unknown error";
		}
		return null;
	}

	@Override
	protected void onResponse(BaseConnection.Attempt attempt) {
		// finished is set before parsing. A missing or non-type-0 response ends the request with
		// loaded false and error unchanged.
		finished = true;
		ProtocolParser r = attempt.response;
		if ((r != null) && (r.getType() == 0)) {
			try {
				JSONObject response = new JSONObject(r.getBodyString());
				String error = response.optString("error", "");
				if (error.length() == 0) {
					// The reset to -1 means a missing total field leaves count negative, which is
					// then reported as "invalid response".
					count = -1;
					JSONArray arr = null;
					switch (mode) {
					case 1:
						count = response.optInt("users_blocked", -1);
						arr = response.optJSONArray("blocked");
						break;
					case 2:
						count = response.optInt("trusted_users", -1);
						arr = response.optJSONArray("trusted");
						break;
					case 5:
						count = response.optInt("users_muted", -1);
						arr = response.optJSONArray("muted");
						break;
					case 6:
						count = response.optInt("total", -1);
						arr = response.optJSONArray("users");
						break;
					}
					if ((count >= 0) && (arr != null)) {
						long now = Clock.getBaseTime();
						users = new ButtonList();
						for (int i = 0; i < arr.length(); ++i) {
							UserEntry u = UserEntry.parse(arr.opt(i), mode);
							if (u != null) {
								long timeout = u.getTimeout();
								// A timeout below 1 means the entry never expires. Each expired
								// entry lowers count by one: a total of 10 with one expired entry
								// gives 9.
								if ((timeout < 1) || (timeout >= now)) {
									users.add(u);
								}
								else {
									--count;
								}
							}
						}
						loaded = true;
						// count is never below the number of kept entries. A total of 0 with 2
						// kept entries becomes 2.
						if (users.size() > count) {
							count = users.size();
						}
					}
					else {
						this.error = "invalid response";
					}
				}
				else {
					this.error = error;
				}
			}
			catch (Throwable t) {
				this.error = "can't parse response";
			}
		}
	}

	/**
	 * Read and send errors set error and failed. onReadError sets them before calling the base
	 * class, and onSendError after.
	 */
	@Override
	protected void onReadError(BaseConnection.Attempt attempt) {
		error = "read error";
		failed = true;
		super.onReadError(attempt);
	}

	@Override
	protected void onSendError(BaseConnection.Attempt attempt) {
		super.onSendError(attempt);
		error = "send error";
		failed = true;
	}

	/**
	 * Returns 0 until a response has been loaded.
	 */
	public int getUserCount() {
		return ((users != null) ? users.size() : 0);
	}

	public String getError() {
		return error;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Returns 0 before any response and may be -1 when the reply lacked a total.
	 */
	public int getCount() {
		return count;
	}

	public ObjectArrayList getUsers() {
		return users;
	}

	@Override
	protected int getTimeout() {
		return 5000;
	}
}
