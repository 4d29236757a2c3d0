package pttserver;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

/** Another user of the server replacement, speaking LT frames on its own socket (the app's tests have one client). */
public final class PeerClient implements AutoCloseable {
	private final Socket socket;
	private final String token;

	/** Signs the user in (logon, then the credentials) and keeps the connection for its commands. */
	public PeerClient(int port, String user, String password) throws Exception {
		socket = new Socket(InetAddress.getLoopbackAddress(), port);
		socket.setSoTimeout(5000);
		send("", "{\"command\":\"logon\",\"v\":2,\"version\":\"2\",\"signed\":true}");
		send("", "{\"command\":\"logon\",\"v\":2,\"username\":\"" + user + "\",\"password\":\"" + password + "\"}");
		token = Json.str(answer(), "token");
	}

	/** Sends a JSON command for this user and returns the server's answer. */
	public Map<String, Object> ask(String json) throws Exception {
		send("tk:" + token + "\n", json);
		return answer();
	}

	/** The session subscribe: this connection becomes the user's pipe (the user is online; pushes come here). */
	public void subscribe() throws Exception {
		send("tk:" + token + "\n", "{\"command\":\"subscribe\"}");
		while (Frame.read(socket.getInputStream()).get("sign") == null) {
		}
	}

	/** The user's RSA key pair, made by the app's own crypto (CryptoProvider), as the app makes its install's. */
	private app.transport.api.Session keys;

	/** Publishes the public key in a status_update (the form the app's get_public_key / contact key reads). */
	public void publishKey() throws Exception {
		keys = new com.seldezo.platform.CryptoProvider();
		ask("{\"command\":\"status_update\",\"status\":\"online\",\"public_key\":\"" + keys.getAuthenticatorHandle().getUserId() + "\"}");
	}

	/** Sends a command sealed with the addressee's public key (get_public_key), as the app's TextMessageRequest sends a direct text. */
	public Map<String, Object> sealed(String to, Map<String, Object> json) throws Exception {
		app.transport.api.Authenticator key = com.seldezo.client.core.ClientState.getInstance().createAuthenticator();
		key.checkUser(Json.str(ask("{\"command\":\"get_public_key\",\"username\":\"" + to + "\"}"), "public_key"));
		socket.getOutputStream().write(app.expiry.PacketBuilder.buildPacketWithOptions(false, Json.write(json).getBytes(StandardCharsets.UTF_8), token,
				null, null, true, null, null, null, null, null, key, null, false));
		return answer();
	}

	/** The sender (frame "un": a user, or the channel) of the last command pushed() returned. */
	public volatile String from;

	/** The pushes that came while an answer was awaited, read first by pushed(). */
	private final java.util.ArrayDeque<Frame> skipped = new java.util.ArrayDeque<>();

	/** Reads pushed frames until the command comes; the audio frames read on the way are added to audio. */
	public Map<String, Object> pushed(String command, java.util.List<byte[]> audio) throws Exception {
		while (true) {
			Frame f = skipped.isEmpty() ? Frame.read(socket.getInputStream()) : skipped.poll();
			if (f.get("key") != null) {
				// Sealed for this user: opened as the app's ProtocolParser opens one (the AES key under the RSA key).
				byte[] aes = keys.getDigester().digest(Base64.getDecoder().decode(f.get("key")));
				f.body = Arrays.copyOf(com.seldezo.client.core.Analytics.getConnection().openCodec(aes).process(f.body, 0, f.body.length), f.getInt("ocl"));
			}
			if ("a".equals(f.get("ct")) || f.binary) {
				audio.add(f.body);
			} else if ("json".equals(f.get("ct")) && command.equals(Json.object(f.text()).get("command"))) {
				from = f.get("un");
				return Json.object(f.text());
			}
		}
	}

	/** An audio frame (a packet of ms milliseconds) of the voice message the user started with this message_id. */
	public void audio(int messageId, int packetId, int ms, byte[] data) throws Exception {
		socket.getOutputStream().write(new Frame("a").set("tk", token).set("mid", messageId).set("pid", packetId).set("dur", ms).body(data).toBytes());
	}

	/** Sends binary data under a command (upload_image_thumb, then upload_image with the id it gave), as the app's image upload does. */
	public Map<String, Object> upload(String command, String id, byte[] data) throws Exception {
		socket.getOutputStream().write(("LT\nct:json\ntk:" + token + "\ncmd:" + command + "\n" + (id == null ? "" : "id:" + id + "\n")
				+ "cl:" + data.length + "\n\n").getBytes(StandardCharsets.UTF_8));
		socket.getOutputStream().write(data);
		return answer();
	}

	/** Asks for an image's small or full copy as the app's ImageDownloadRequest asks for a recent one (download_image(_thumb), wait): its bytes, null for none. */
	public byte[] download(String id, boolean small) throws Exception {
		send("tk:" + token + "\n", "{\"command\":\"download_image" + (small ? "_thumb" : "") + "\",\"id\":\"" + id + "\",\"wait\":true}");
		while (true) {
			Frame f = Frame.read(socket.getInputStream());
			if ("image".equals(f.get("ct"))) {
				return f.body;
			} else if ("json".equals(f.get("ct")) && f.get("un") == null) {
				return null;
			}
		}
	}

	private void send(String headers, String json) throws Exception {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		socket.getOutputStream().write(("LT\nct:json\n" + headers + "cl:" + body.length + "\n\n").getBytes(StandardCharsets.UTF_8));
		socket.getOutputStream().write(body);
	}

	/** The next answer that carries a token or names no one (pushes are kept for pushed(), signed handshakes skipped). */
	private Map<String, Object> answer() throws Exception {
		InputStream in = socket.getInputStream();
		while (true) {
			Frame f = Frame.read(in);
			if (f == null) {
				throw new IllegalStateException("connection closed");
			}
			if ("json".equals(f.get("ct")) && f.get("un") == null && f.get("sign") == null) {
				return Json.object(f.text());
			} else if (f.get("un") != null) {
				skipped.add(f);
			}
		}
	}

	@Override
	public void close() throws Exception {
		socket.close();
	}
}
