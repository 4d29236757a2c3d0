package app.expiry;

import app.session.StringUtils;
import app.transport.api.Authenticator;
import app.transport.api.Codec;

import com.seldezo.client.core.Analytics;

import com.seldezo.core.ServerAddress;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.zip.Deflater;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the LT frames that ProtocolParser reads: "LT\n", then "name:value\n" header lines, an
 * empty line and cl bytes of body. Header names are those ProtocolParser knows (ct, cl, un, nw,
 * rt, to, c, cid, rid, mid, pid, dur, icl, ocl, key, res, sign), plus request fields that only
 * the server reads (tk, pr, st, cmd, nm, id, jl, dt, os). Request frames leave "to" to the
 * routing (VoiceSender puts the relay addresses there) and cid/rid to UdpConnection.
 */
public class PacketBuilder {
	public static String sendPrefix;
	public static String readPrefix;
	private static String ackPrefix;

	public static void setSendPrefix(String value) {
		sendPrefix = value;
	}

	public static void setReadPrefix(String value) {
		readPrefix = value;
	}

	public static void setAckPrefix(String value) {
		ackPrefix = value;
	}

	/**
	 * The signer is not used: the body goes out as it is.
	 */
	public static byte[] buildPlainPacket(boolean compress, byte[] body, String token, String protocol, String status, String host,
			String username, String command, String name, String id, Authenticator signer, boolean chunked) {
		return build(compress, body, token, protocol, status, host, username, command, name, id, 0, null, null, chunked);
	}

	public static byte[] buildEncryptedPacket(boolean compress, byte[] body, String token, String protocol, String status, String host,
			String username, String command, String name, String id, Authenticator signer, boolean chunked) {
		return build(compress, body, token, protocol, status, host, username, command, name, id, 0, signer, null, chunked);
	}

	public static byte[] createPlainPacket(boolean compress, byte[] body, String token, String protocol, String status, String host,
			String username, String command, String name, String id, Authenticator signer, boolean chunked) {
		return buildPlainPacket(compress, body, token, protocol, status, host, username, command, name, id, signer, chunked);
	}

	public static byte[] createPacket(boolean compress, byte[] body, String token, String protocol, String status, String host,
			String username, String command, String name, String id, Authenticator signer, boolean chunked) {
		return buildEncryptedPacket(compress, body, token, protocol, status, host, username, command, name, id, signer, chunked);
	}

	/**
	 * With sign false the signer is not used; a cipher, when given, encodes the body and ocl
	 * carries the plain size.
	 */
	public static byte[] buildPacketWithOptions(boolean compress, byte[] body, String token, String protocol, String status, boolean sign,
			String host, String username, String command, String name, String id, Authenticator signer, Codec cipher, boolean chunked) {
		return build(compress, body, token, protocol, status, host, username, command, name, id, 0, sign ? signer : null, cipher, chunked);
	}

	/**
	 * The body is a JSON part of jsonLength bytes followed by binary data; jsonLength 0 means
	 * the body has no JSON part.
	 */
	public static byte[] buildChunkPacket(boolean compress, byte[] body, String token, String protocol, String status, String host,
			String username, String command, int jsonLength, String name, String id, Authenticator signer) {
		return build(compress, body, token, protocol, status, host, username, command, name, id, jsonLength, signer, null, false);
	}

	public static byte[] buildConfirmPacket(String callId, String requestId, ServerAddress route) {
		StringBuilder sb = new StringBuilder("LT\nct:confirm\n");
		header(sb, "cid", callId);
		header(sb, "rid", requestId);
		header(sb, "rt", route != null ? route.format(true) : null);
		header(sb, "os", ackPrefix);
		sb.append("cl:0\n\n");
		return StringUtils.toUtf8Bytes(sb.toString());
	}

	/**
	 * The keep-alive names the user and, when the contact list is watched, carries its hash as
	 * the body; the server answers with snka, and with snal when the list changes.
	 */
	public static byte[] buildKeepAlivePacket(String userId, String contacts) {
		byte[] body = contacts == null || contacts.isEmpty() ? null : StringUtils.toUtf8Bytes(contacts);
		return frame("snka", new StringBuilder().append("un:").append(userId).append('\n'), body);
	}

	/**
	 * The relay keep-alive (rlka) is the connection cookie alone, not an LT frame: RelayServer takes as its echo only a
	 * datagram under 21 bytes that equals it.
	 */
	public static byte[] buildRelayPacket(String cookie) {
		return StringUtils.toUtf8Bytes(cookie);
	}

	public static String buildErrorJson(String error) {
		JSONObject json = new JSONObject();
		try {
			json.put("error", error);
		} catch (JSONException ignored) {
		}
		return json.toString();
	}

	public static int codecFromName(String name) {
		if ("amr".equals(name)) {
			return 2;
		}
		return "opus".equals(name) ? 4 : 0;
	}

	public static int statusFromName(String name) {
		for (int status = 0; status <= 6; status++) {
			if (app.roster.Contact.statusName(status).equals(name)) {
				return status;
			}
		}
		return 0;
	}

	public static int deviceTypeFromName(String name) {
		if ("mobile".equals(name)) {
			return 1;
		}
		return "android".equals(name) || "nokiax".equals(name) ? 2 : 0;
	}

	private static byte[] build(boolean compress, byte[] body, String token, String protocol, String status, String host,
			String username, String command, String name, String id, int jsonLength, Authenticator signer,
			Codec cipher, boolean chunked) {
		if (body == null) {
			body = new byte[0];
		}
		StringBuilder sb = new StringBuilder();
		header(sb, "nw", host);
		header(sb, "un", username);
		header(sb, "tk", token);
		header(sb, "pr", protocol);
		header(sb, "st", status);
		header(sb, "cmd", command);
		header(sb, "nm", name);
		header(sb, "id", id);
		header(sb, "dt", sendPrefix);
		header(sb, "os", readPrefix);
		if (jsonLength > 0) {
			sb.append("jl:").append(jsonLength).append('\n');
		}
		if (chunked) {
			sb.append("c:1\n");
		}
		if (cipher != null) {
			int plain = body.length;
			body = cipher.encode(body);
			if (body == null) {
				return null;
			}
			sb.append("ocl:").append(plain).append('\n');
		}
		if (compress && body.length > 0) {
			int plain = body.length;
			body = deflate(body);
			sb.append("icl:").append(plain).append('\n');
		}
		if (signer != null && body.length > 0) {
			// Sealed the way ProtocolParser opens a body: a fresh AES key sealed with the peer's public key (key),
			// the body under that key, ocl its size before (the peer opens it, then inflates icl bytes).
			byte[] key = Analytics.getConnection().takeBuffer();
			byte[] sealedKey = signer.sign(key);
			int plain = body.length;
			body = Analytics.getConnection().openCodec(key).encode(body);
			if (sealedKey == null || body == null) {
				return null;
			}
			header(sb, "key", Base64.getEncoder().encodeToString(sealedKey));
			sb.append("ocl:").append(plain).append('\n');
		}
		return frame("json", sb, body);
	}

	private static byte[] frame(String type, StringBuilder headers, byte[] body) {
		int length = body == null ? 0 : body.length;
		byte[] head = StringUtils.toUtf8Bytes("LT\nct:" + type + "\n" + headers + "cl:" + length + "\n\n");
		byte[] packet = new byte[head.length + length];
		System.arraycopy(head, 0, packet, 0, head.length);
		if (length > 0) {
			System.arraycopy(body, 0, packet, head.length, length);
		}
		return packet;
	}

	private static void header(StringBuilder sb, String name, String value) {
		// ProtocolParser skips empty values and ends a line at '\n', so neither may be written.
		if (value != null && !value.isEmpty()) {
			sb.append(name).append(':').append(value.replace('\n', ' ')).append('\n');
		}
	}

	private static byte[] deflate(byte[] data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
		byte[] chunk = new byte[1024];
		while (!deflater.finished()) {
			out.write(chunk, 0, deflater.deflate(chunk));
		}
		deflater.end();
		return out.toByteArray();
	}
}
