// Stand-in for the app's server (not part of the app): checks it at the frame level, as the app's code sends and reads.
package pttserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServerTest {
	private Server server;
	private int port;

	@Before
	public void setUp() throws Exception {
		server = new Server(Accounts.parse("{\"network\":\"local\",\"users\":[{\"username\":\"alice\",\"password\":\"a1\",\"contacts\":[\"bob\"]},"
				+ "{\"username\":\"bob\",\"password\":\"b1\",\"contacts\":[\"alice\"]},{\"username\":\"carol\",\"password\":\"c1\"}],\"channels\":[{\"name\":\"ops\",\"users\":[\"alice\",\"bob\"]}]}"));
		port = server.start(0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** An LT frame as PacketBuilder writes it (LoginServerConnector.frame when no headers are given). */
	private static byte[] lt(String headers, byte[] body) {
		byte[] head = ("LT\n" + headers + "cl:" + body.length + "\n\n").getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[head.length + body.length];
		System.arraycopy(head, 0, out, 0, head.length);
		System.arraycopy(body, 0, out, head.length, body.length);
		return out;
	}

	private static byte[] json(String headers, String body) {
		return lt("ct:json\n" + headers, body.getBytes(StandardCharsets.UTF_8));
	}

	private static Frame next(Socket s, Predicate<Frame> want) throws Exception {
		InputStream in = s.getInputStream();
		while (true) {
			Frame f = Frame.read(in);
			assertNotNull("connection closed", f);
			if (want.test(f)) {
				return f;
			}
		}
	}

	private static Map<String, Object> ask(Socket s, byte[] request) throws Exception {
		s.getOutputStream().write(request);
		return Json.object(next(s, f -> "json".equals(f.get("ct")) && f.get("un") == null || "sn1".equals(f.get("un"))).text());
	}

	private Socket open() throws Exception {
		Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
		s.setSoTimeout(20000);
		return s;
	}

	private PublicKey serverKey(String name) throws Exception {
		try (Socket k = open()) {
			Map<String, Object> key = ask(k, json("", name == null ? "{\"command\":\"get_public_key\"}" : "{\"command\":\"get_public_key\",\"username\":\"" + name + "\"}"));
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(Json.str(key, "public_key"))));
		}
	}

	private static void assertSigned(Frame f, PublicKey key) throws Exception {
		Signature v = Signature.getInstance("SHA1withRSA");
		v.initVerify(key);
		v.update(f.body);
		assertTrue("signature", v.verify(Base64.getDecoder().decode(f.get("sign"))));
	}

	/** LoginServerConnector: a bare logon (signed, as LoginTask asks for a secure account), then the credentials. */
	private String login(String user, String password) throws Exception {
		try (Socket s = open()) {
			s.getOutputStream().write(json("", "{\"command\":\"logon\",\"v\":2,\"version\":\"2\",\"compress\":true,\"signed\":true,\"s\":false,\"t\":false}"));
			Frame f = next(s, x -> true);
			assertSigned(f, serverKey(null));
			assertEquals("", Json.str(Json.object(f.text()), "error"));
			Map<String, Object> r = ask(s, json("", "{\"command\":\"logon\",\"v\":2,\"username\":\"" + user + "\",\"password\":\"" + password + "\"}"));
			return r.containsKey("token") ? Json.str(r, "token") : "error:" + Json.str(r, "error");
		}
	}

	/** SubscribeTask: the session subscribe, whose signed reply is checked with get_public_key's key. */
	private Socket subscribe(String user, String token) throws Exception {
		Socket s = open();
		s.getOutputStream().write(json("nw:local\ntk:" + token + "\n", "{\"command\":\"subscribe\",\"v\":2,\"did\":\"d-" + user
				+ "\",\"enable_offline\":true,\"sf\":15,\"location\":[],\"timeout\":30,\"udp_timeout\":30,\"connection_cookie\":\"ck-" + user + "\"}"));
		Frame reply = next(s, f -> "sn1".equals(f.get("un")));
		assertSigned(reply, serverKey("sn1"));
		assertEquals("127.0.0.1:" + port, Json.strings(Json.object(reply.text()).get("location")).get(0));
		return s;
	}

	@Test
	public void signInContactsAndRelay() throws Exception {
		assertEquals("error:invalid password", login("alice", "wrong"));
		assertEquals("error:invalid username", login("nobody", "x"));
		String aliceToken = login("alice", "a1");
		String bobToken = login("bob", "b1");
		try (Socket alice = subscribe("alice", aliceToken); Socket bob = subscribe("bob", bobToken)) {
			// The contact list: a status payload for each contact and channel, then bob's status change.
			next(alice, f -> "ops".equals(f.get("un")) && f.get("cid") != null);
			Frame bobOnline = next(alice, f -> "bob".equals(f.get("un")) && "online".equals(Json.str(Json.object(f.text()), "status")));
			assertEquals("status_update", Json.str(Json.object(bobOnline.text()), "command"));
			alice.getOutputStream().write(lt("ct:snka\nun:alice\n", "h".getBytes(StandardCharsets.UTF_8)));
			next(alice, f -> "snka".equals(f.get("ct")));

			// Text: TextMessageRequest's body, relayed to bob with the sender in un.
			alice.getOutputStream().write(json("tk:" + aliceToken + "\n", "{\"command\":\"text_message\",\"message\":\"hi bob\",\"to\":\"bob\",\"id\":1,\"uid\":\"u1\",\"sts\":1}"));
			Frame text = next(bob, f -> "text_message".equals(Json.str(f.get("ct").equals("json") ? Json.object(f.text()) : Map.of(), "command")));
			assertEquals("alice", text.get("un"));
			assertEquals("hi bob", Json.str(Json.object(text.text()), "message"));

			// Voice: message, a TCP audio frame (OutgoingMessage), a UDP binary frame after rlka, end_message.
			alice.getOutputStream().write(json("tk:" + aliceToken + "\n", "{\"command\":\"message\",\"message_id\":\"7\",\"to\":\"bob\",\"codec\":\"opus\",\"duration\":0,\"codec_header\":\"\"}"));
			Frame start = next(bob, f -> "json".equals(f.get("ct")) && "message".equals(Json.str(Json.object(f.text()), "command")));
			String relayId = Json.str(Json.object(start.text()), "message_id");
			byte[] voice = {1, 2, 3, 4};
			alice.getOutputStream().write(lt("to:127.0.0.1:" + port + "\nct:a\nmid:7\npid:0\ndur:500\n", voice));
			Frame a0 = next(bob, f -> "a".equals(f.get("ct")));
			assertEquals(relayId, a0.get("mid"));
			assertArrayEquals(voice, a0.body);
			try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
				udp.setSoTimeout(20000);
				byte[] rlka = lt("ct:rlka\ntk:ck-alice\n", new byte[0]);
				udp.send(new DatagramPacket(rlka, rlka.length, InetAddress.getLoopbackAddress(), port));
				DatagramPacket echo = new DatagramPacket(new byte[100], 100);
				udp.receive(echo);
				assertEquals(new String(rlka, StandardCharsets.UTF_8), new String(echo.getData(), 0, echo.getLength(), StandardCharsets.UTF_8));
				byte[] bin = {4, 0, 7, 0, 0, 0, 1, 0, 5, 6, 7, 8};
				udp.send(new DatagramPacket(bin, bin.length, InetAddress.getLoopbackAddress(), port));
			}
			Frame a1 = next(bob, f -> "a".equals(f.get("ct")));
			assertEquals("1", a1.get("pid"));
			assertArrayEquals(new byte[] {5, 6, 7, 8}, a1.body);
			alice.getOutputStream().write(json("tk:" + aliceToken + "\n", "{\"command\":\"end_message\",\"message_id\":\"7\",\"to\":\"bob\",\"size\":8}"));
			next(bob, f -> "json".equals(f.get("ct")) && "end_message".equals(Json.str(Json.object(f.text()), "command")));

			// A channel: connect, then a channel text sent to the channel's own location, which names no recipient.
			String[] where;
			try (Socket s = open()) {
				where = Json.strings(ask(s, json("tk:" + bobToken + "\n", "{\"command\":\"find_channel\",\"name\":\"ops\"}")).get("location")).get(0).split("[: ]");
			}
			for (String[] who : new String[][] {{"alice", aliceToken}, {"bob", bobToken}}) {
				try (Socket s = open()) {
					assertEquals("ops", Json.str(ask(s, json("tk:" + who[1] + "\n", "{\"command\":\"channel_connect\",\"name\":\"ops\"}")), "name"));
				}
			}
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(where[1]))) {
				s.setSoTimeout(20000);
				ask(s, json("tk:alice\nun:alice\n", "{\"command\":\"channel_text_message\",\"message\":\"hi ops\",\"sts\":1}"));
			}
			Frame chText = next(bob, f -> "json".equals(f.get("ct")) && "channel_text_message".equals(Json.str(Json.object(f.text()), "command")));
			assertEquals("ops", chText.get("un"));
			assertEquals("alice", Json.str(Json.object(chText.text()), "author"));

			// Without TLS the client keeps no TCP pipe: pushes go to the address its rlka came from.
			String carolToken = login("carol", "c1");
			subscribe("carol", carolToken).close();
			// Until the server has read the closed connection's end, a push would still go to it.
			for (int i = 0; i < 400 && server.online("carol"); i++) {
				Thread.sleep(50);
			}
			try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
				udp.setSoTimeout(20000);
				byte[] rlka = lt("ct:rlka\ntk:ck-carol\n", new byte[0]);
				udp.send(new DatagramPacket(rlka, rlka.length, InetAddress.getLoopbackAddress(), port));
				udp.receive(new DatagramPacket(new byte[100], 100));
				alice.getOutputStream().write(json("tk:alice\n", "{\"command\":\"text_message\",\"message\":\"hi carol\",\"to\":\"carol\",\"sts\":1}"));
				DatagramPacket got = new DatagramPacket(new byte[4096], 4096);
				udp.receive(got);
				Frame pushed = Frame.readAll(got.getData(), got.getLength()).get(0);
				assertEquals("alice", pushed.get("un"));
				assertEquals("hi carol", Json.str(Json.object(pushed.text()), "message"));
			}

			// Both messages are in the history.
			try (Socket h = open()) {
				Map<String, Object> r = ask(h, json("tk:" + bobToken + "\n", "{\"command\":\"load_history\",\"user\":\"alice\",\"limit\":20}"));
				assertEquals(2, ((java.util.List<?>) r.get("messages")).size());
			}
		}
	}
}
