package com.seldezo.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.roster.ChannelWithSettings;
import app.roster.User;
import com.seldezo.platform.AppGlobals;
import com.seldezo.ui.SignedInApp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pttserver.PeerClient;

/** What bob sends to alice over the server reaches her session and is stored as received. */
@RunWith(RobolectricTestRunner.class)
public class PushedMessagesTest {
	/** A call alert. */
	@Test
	public void alertIsReceivedAndStored() throws Exception {
		assertReceived("{\"command\":\"alert\",\"to\":\"alice\",\"message\":\"call me\",\"uid\":\"a9\",\"id\":5,\"sts\":1}",
				client -> client.getHistory().findUserAlert("bob", "a9", true) != null);
	}

	/** A channel alert bob sends to ops reaches alice, connected to it, and is kept as the channel's alert. */
	@Test
	public void channelAlertIsReceivedAndStored() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			ClientCore client = app.client;
			ChannelWithSettings ops = app.connectedChannel("ops");
			assertEquals(1L, bob.ask("{\"command\":\"channel_alert\",\"to\":\"ops\",\"message\":\"gate 4\",\"uid\":\"c9\"}").get("recipients"));
			assertTrue(SignedInApp.idleUntil(() -> client.getHistory().findChannelAlert("ops", "c9", true) != null));
		} finally {
			app.stop();
		}
	}

	/** A text with emoji, kept as bob wrote it. */
	@Test
	public void textWithEmojiIsReceivedAndStored() throws Exception {
		assertReceived("{\"command\":\"text_message\",\"to\":\"alice\",\"message\":\"hi \uD83D\uDC4B\",\"uid\":\"t9\",\"id\":6,\"sts\":1}",
				client -> client.getHistory().findUserText("bob", "t9", true) != null
						&& "hi \uD83D\uDC4B".equals(client.getHistory().findUserText("bob", "t9", true).getText()));
	}

	/** Bob's second text within the minute of the incoming filter (both stamped now by the server) is kept too, under the server's message ids. */
	@Test
	public void secondTextWithinAMinuteIsStoredToo() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			ClientCore client = app.client;
			client.getContacts().addContact(new User("bob"));
			bob.ask("{\"command\":\"text_message\",\"to\":\"alice\",\"message\":\"north gate open\",\"uid\":\"n1\"}");
			bob.ask("{\"command\":\"text_message\",\"to\":\"alice\",\"message\":\"south gate shut\",\"uid\":\"s1\"}");
			assertTrue(SignedInApp.idleUntil(() -> client.getHistory().findUserText("bob", "n1", true) != null
					&& client.getHistory().findUserText("bob", "s1", true) != null));
		} finally {
			app.stop();
		}
	}

	/** An alert bob sends while alice is signed out, kept by the server, is in her history after her next sign-in. */
	@Test
	public void alertSentWhileAwayIsStoredAfterTheNextSignIn() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			ClientCore client = app.client;
			com.seldezo.client.accounts.BaseAccount alice = client.getAccount();
			client.signOut();
			assertTrue(SignedInApp.idleUntil(() -> !client.hasAccount()));
			// Away once the server has seen her session end.
			for (int i = 0; i < 60 && !"offline".equals(bob.ask("{\"command\":\"find_node\",\"username\":\"alice\"}").get("status")); i++) {
				Thread.sleep(250);
			}
			bob.ask("{\"command\":\"alert\",\"to\":\"alice\",\"message\":\"call me\",\"uid\":\"a8\",\"id\":5,\"sts\":1}");
			client.login(alice); // as a tap on her row of the accounts page
			assertTrue(SignedInApp.idleUntil(() -> client.getHistory() != null && client.getHistory().findUserAlert("bob", "a8", true) != null));
		} finally {
			app.stop();
		}
	}

	/** A location. */
	@Test
	public void locationIsReceivedAndStored() throws Exception {
		assertReceived("{\"command\":\"send_location\",\"to\":\"alice\",\"latitude\":52.5,\"longitude\":13.4,\"acc\":10,\"uid\":\"l9\",\"id\":7,\"sts\":1}",
				client -> client.getHistory().findUserLocation("bob", "l9", true) != null);
	}

	/**
	 * Pushed images: bob uploads an image and sends it; alice's image handler stores it as received and fetches its
	 * copies; the same image sent again is not stored twice.
	 */
	@Test
	public void imageIsReceivedAndStored() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			ClientCore client = app.client;
			assertTrue(SignedInApp.idleUntil(client::isConnectedToServer));
			client.getContacts().addContact(new User("bob"));
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
			String id = (String) bob.upload("upload_image_thumb", null, png.toByteArray()).get("id");
			bob.upload("upload_image", id, png.toByteArray());

			String image = "{\"command\":\"image\",\"to\":\"alice\",\"id\":\"" + id + "\",\"ct\":\"image/png\",\"s\":\"bob\",\"sts\":1,"
					+ "\"server\":\"127.0.0.1:" + app.server.getPort() + "\"}";
			assertEquals(1L, bob.ask(image).get("recipients"));
			assertTrue("stored", SignedInApp.idleUntil(() -> client.getHistory().findImageByDirection(id, true) != null));
			assertTrue("downloaded", SignedInApp.idleUntil(() -> client.getHistory().findImageByDirection(id, true).getTransferStatus() == 1));
			// The same image again is no second one (a text after it tells it was handled).
			bob.ask(image);
			bob.ask("{\"command\":\"text_message\",\"to\":\"alice\",\"message\":\"seen?\",\"uid\":\"t2\"}");
			assertTrue(SignedInApp.idleUntil(() -> client.getHistory().findUserText("bob", "t2", true) != null));
			assertEquals(1, client.getHistory().loadPage(new User("bob"), 0, 10, 8, null).getSource().size());
		} finally {
			app.stop();
		}
	}

	/** An image that the server doesn't have: the app's image loader's fetch ends, with no bytes, as its callers wait for. */
	@Test
	public void missingImageFetchEndsWithoutBytes() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try {
			CompletableFuture<byte[]> fetched = new CompletableFuture<>();
			AppGlobals.getImageCache().loadImage("http://127.0.0.1:" + app.server.getPort() + "/image/missing", bytes -> {
				fetched.complete(bytes);
				return Unit.INSTANCE;
			});
			assertNull(fetched.get(10, TimeUnit.SECONDS));
		} finally {
			app.stop();
		}
	}

	private static void assertReceived(String command, Predicate<ClientCore> stored) throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			ClientCore client = app.client;
			assertTrue(SignedInApp.idleUntil(client::isConnectedToServer));
			client.getContacts().addContact(new User("bob"));

			assertEquals(1L, bob.ask(command).get("recipients"));
			assertTrue(SignedInApp.idleUntil(() -> stored.test(client)));
		} finally {
			app.stop();
		}
	}
}
