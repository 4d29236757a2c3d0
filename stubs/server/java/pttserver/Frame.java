// Stand-in for the app's server (not part of the app): one LT frame as app.expiry.ProtocolParser reads it.
package pttserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.Inflater;

/**
 * "LT\n", "name:value\n" header lines, an empty line, then cl bytes of body; or a binary audio
 * frame with an 8-byte little-endian header (body length 2, message id 4, packet id 2).
 */
final class Frame {
	final Map<String, String> headers = new LinkedHashMap<>();
	byte[] body = new byte[0];
	/** True for the 8-byte binary header form. */
	boolean binary;

	Frame() {
	}

	Frame(String type) {
		headers.put("ct", type);
	}

	String get(String name) {
		return headers.get(name);
	}

	int getInt(String name) {
		String v = headers.get(name);
		try {
			return v == null ? 0 : Integer.parseInt(v);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	Frame set(String name, Object value) {
		if (value != null && !value.toString().isEmpty()) {
			headers.put(name, value.toString().replace('\n', ' '));
		}
		return this;
	}

	Frame body(byte[] data) {
		body = data == null ? new byte[0] : data;
		return this;
	}

	Frame json(Object value) {
		return body(Json.write(value).getBytes(StandardCharsets.UTF_8));
	}

	String text() {
		return new String(body, StandardCharsets.UTF_8);
	}

	static Frame of(Object value, String... headerPairs) {
		Frame f = new Frame("json");
		for (int k = 0; k + 1 < headerPairs.length; k += 2) {
			f.set(headerPairs[k], headerPairs[k + 1]);
		}
		return f.json(value);
	}

	byte[] toBytes() {
		if (binary) {
			int mid = getInt("mid");
			int pid = getInt("pid");
			byte[] out = new byte[8 + body.length];
			out[0] = (byte) body.length;
			out[1] = (byte) (body.length >> 8);
			out[2] = (byte) mid;
			out[3] = (byte) (mid >> 8);
			out[4] = (byte) (mid >> 16);
			out[5] = (byte) (mid >> 24);
			out[6] = (byte) pid;
			out[7] = (byte) (pid >> 8);
			System.arraycopy(body, 0, out, 8, body.length);
			return out;
		}
		StringBuilder sb = new StringBuilder("LT\n");
		for (Map.Entry<String, String> e : headers.entrySet()) {
			if (!e.getKey().equals("cl")) {
				sb.append(e.getKey()).append(':').append(e.getValue()).append('\n');
			}
		}
		sb.append("cl:").append(body.length).append("\n\n");
		byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[head.length + body.length];
		System.arraycopy(head, 0, out, 0, head.length);
		System.arraycopy(body, 0, out, head.length, body.length);
		return out;
	}

	/** Reads one frame; null at a clean end of stream. */
	static Frame read(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		int first = in.read();
		if (first < 0) {
			return null;
		}
		byte[] start = new byte[3];
		start[0] = (byte) first;
		data.readFully(start, 1, 2);
		Frame f = new Frame();
		if (start[0] == 'L' && start[1] == 'T' && start[2] == '\n') {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			while (true) {
				int b = in.read();
				if (b < 0) {
					throw new EOFException("header cut");
				}
				if (b != '\n') {
					line.write(b);
					continue;
				}
				if (line.size() == 0) {
					break;
				}
				String text = line.toString(StandardCharsets.UTF_8);
				line.reset();
				int colon = text.indexOf(':');
				if (colon > 0 && colon < text.length() - 1) {
					f.headers.put(text.substring(0, colon), text.substring(colon + 1));
				}
			}
			String cl = f.headers.get("cl");
			if (cl == null) {
				throw new IOException("no cl header");
			}
			f.body = new byte[Integer.parseInt(cl)];
			data.readFully(f.body);
			f.unpack();
			return f;
		}
		byte[] rest = new byte[5];
		data.readFully(rest);
		byte[] head = {start[0], start[1], start[2], rest[0], rest[1], rest[2], rest[3], rest[4]};
		return binary(head, 0, data);
	}

	/** Splits a datagram into its frames. */
	static java.util.List<Frame> readAll(byte[] packet, int length) throws IOException {
		java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(packet, 0, length);
		java.util.List<Frame> out = new java.util.ArrayList<>();
		Frame f;
		while (in.available() > 0 && (f = read(in)) != null) {
			out.add(f);
		}
		return out;
	}

	private static Frame binary(byte[] h, int o, DataInputStream in) throws IOException {
		Frame f = new Frame("a");
		f.binary = true;
		int size = (h[o] & 255) | (h[o + 1] & 255) << 8;
		int mid = (h[o + 2] & 255) | (h[o + 3] & 255) << 8 | (h[o + 4] & 255) << 16 | (h[o + 5] & 255) << 24;
		int pid = (h[o + 6] & 255) | (h[o + 7] & 255) << 8;
		if (size >= 4096 || mid < 0) {
			throw new IOException("bad binary frame");
		}
		f.headers.put("mid", String.valueOf(mid));
		f.headers.put("pid", String.valueOf(pid));
		f.body = new byte[size];
		in.readFully(f.body);
		return f;
	}

	/**
	 * A sealed body (PacketBuilder, for ProtocolParser's key and ocl headers): its AES key sealed with this server's
	 * public key (RSA, PKCS#1), the body under that key (AES-CBC, zero IV, padded to a block); then inflated (icl).
	 */
	void open(java.security.PrivateKey privateKey) throws java.security.GeneralSecurityException, IOException {
		javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(javax.crypto.Cipher.DECRYPT_MODE, privateKey);
		// The key header stays until the body is opened (a body sealed for another key is relayed as it came).
		byte[] key = rsa.doFinal(java.util.Base64.getDecoder().decode(headers.get("key")));
		javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/CBC/NoPadding");
		aes.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"), new javax.crypto.spec.IvParameterSpec(new byte[16]));
		body = java.util.Arrays.copyOf(aes.doFinal(body), getInt("ocl"));
		headers.remove("key");
		headers.remove("ocl");
		unpack();
	}

	/** A deflated body (icl) is inflated in place; an encrypted one (key) is left as it is. */
	private void unpack() throws IOException {
		int icl = getInt("icl");
		if (icl <= 0 || headers.containsKey("key")) {
			return;
		}
		Inflater inflater = new Inflater();
		inflater.setInput(body);
		byte[] out = new byte[icl];
		try {
			if (inflater.inflate(out) != icl) {
				throw new IOException("bad deflated body");
			}
		} catch (java.util.zip.DataFormatException e) {
			throw new IOException(e.getMessage());
		} finally {
			inflater.end();
		}
		body = out;
		headers.remove("icl");
	}
}
