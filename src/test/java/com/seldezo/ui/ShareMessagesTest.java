package com.seldezo.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import app.history.MessageItem;
import app.roster.User;

import com.lanrinex.pocid.R;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.audio.ToneAudio;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pttserver.PeerClient;

/**
 * Sharing messages as a link: a voice message that bob sent alice, shared from the share screen with a title,
 * is published on the share service (its fixed host, reached through ServiceProxy): the request, then the audio; the
 * link the service answers goes to the system's share chooser (again, without a request, while the title is the
 * same), and the link gives the shared audio back.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareMessagesTest {
	@Test
	public void sharedVoiceMessageLinkGoesToTheChooser() throws Exception {
		ToneAudio.microphone(true);
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.port, "bob", "bob-pw"); ServiceProxy proxy = new ServiceProxy(app.port)) {
			app.client.getContacts().addContact(new User("bob"));
			// bob's voice message: a second of a tone in Opus packets of the app's own encoder.
			List<byte[]> packets = new CopyOnWriteArrayList<>();
			int ms = ToneAudio.opusSecond(packets);
			bob.ask("{\"command\":\"message\",\"message_id\":\"7\",\"to\":\"alice\",\"codec\":\"opus\",\"duration\":" + ms + ",\"codec_header\":\"\"}");
			for (int i = 0; i < packets.size(); i++) {
				bob.audio(7, i + 1, ms, packets.get(i));
			}
			bob.ask("{\"command\":\"end_message\",\"message_id\":\"7\",\"to\":\"alice\",\"size\":" + packets.size() + "}");
			assertTrue(SignedInApp.idleUntil(() -> app.client.getHistory().loadPage(new User("bob"), 0, 10, -1, null).getSource().size() == 1));
			MessageItem voice = (MessageItem) app.client.getHistory().loadPage(new User("bob"), 0, 10, -1, null).getSource().get(0);
			// The share screen as the history page's share button opens it (DetailsHistoryController.shareAfterLoad).
			Intent intent = new Intent().putExtra("contactType", ShareActivity.TYPE_DIRECT).putExtra("contactName", "bob")
					.putExtra("messageId", new String[] {voice.getId()});
			ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
			// Each label stands above its field.
			int[] order = {R.id.share_messages_title_label, R.id.share_messages_title_value, R.id.share_messages_description_label,
					R.id.share_messages_description_value};
			for (int i = 1; i < order.length; i++) {
				assertTrue(screen.findViewById(order[i - 1]).getBottom() <= screen.findViewById(order[i]).getTop());
			}
			((EditText) screen.findViewById(R.id.share_messages_title_value)).setText("gate 4");
			assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_share));
			assertTrue("chooser", SignedInApp.idleUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null));
			Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			String text = send.getStringExtra(Intent.EXTRA_TEXT);
			String link = text.substring(text.indexOf('\n') + 1);
			assertEquals(AppGlobals.getNetworkFactory().getString("share_messages_invite_message") + "\n" + link, text);
			assertTrue(link, link.startsWith("http://share.example/s/"));
			// Shared again with the same title, the same link goes to the chooser without another request.
			int requests = proxy.hosts.size();
			assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_share));
			Intent again = shadowOf(screen).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(text, again.getStringExtra(Intent.EXTRA_TEXT));
			assertEquals(requests, proxy.hosts.size());
			try (InputStream shared = new URL(link).openStream()) {
				// bob's audio as the history keeps it: it ends with his last packet.
				byte[] got = shared.readAllBytes();
				byte[] last = packets.get(packets.size() - 1);
				assertTrue(got.length > last.length);
				assertArrayEquals(last, Arrays.copyOfRange(got, got.length - last.length, got.length));
			}
		} finally {
			app.stop();
		}
	}
}
