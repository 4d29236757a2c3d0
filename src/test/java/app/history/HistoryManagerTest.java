package app.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.roster.User;
import app.session.ObjectArrayList;

import com.seldezo.client.core.incoming.TextMessage;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.history.SqliteHistoryIndex;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * History: an account's items are kept in its SQLite table, listed per contact in time order after
 * the account's history is opened again (a received and a sent text keep their directions), and a deleted
 * item stays deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryManagerTest {
	@Test
	public void itemsPersistListPerContactAndDelete() {
		User bob = new User("bob");
		User carol = new User("carol");
		HistoryManager history = new HistoryManager("alice", "local", new SqliteHistoryIndex());
		history.load();
		history.addSentText("hi bob", bob, 1000, true, null, 1);
		history.addReceivedText("hi alice", bob, 2000, 2100, "s1", 0, null, null, 1, 0);
		history.addSentText("hi carol", carol, 1500, true, null, 1);
		history.stop();

		HistoryManager reopened = new HistoryManager("alice", "local", new SqliteHistoryIndex());
		reopened.load();
		ObjectArrayList page = reopened.loadPage(bob, 0, 10, -1, null).getSource();
		assertEquals(2, page.size());
		MessageItem first = (MessageItem) page.get(0);
		MessageItem second = (MessageItem) page.get(1);
		assertEquals("hi bob", first.getTextFor(8));
		assertEquals("hi alice", second.getTextFor(8));
		assertEquals(second, reopened.findUserText("bob", "s1", true));
		// The received text reloads as received, the sent one as sent.
		assertNull(reopened.findUserText("bob", "s1", false));
		assertNotEquals(first.isOutgoing(), second.isOutgoing());

		ButtonList delete = new ButtonList();
		delete.add(first);
		reopened.deleteMessages(delete, null);
		reopened.stop();
		HistoryManager third = new HistoryManager("alice", "local", new SqliteHistoryIndex());
		third.load();
		assertEquals(1, third.loadPage(bob, 0, 10, -1, null).getSource().size());
		assertEquals(1, third.loadPage(carol, 0, 10, -1, null).getSource().size());
		third.stop();
	}

	/**
	 * A received call alert, stored as the incoming alert handler stores it, and a received image keep their
	 * direction after the history is opened again: the handler's duplicate check finds the alert as received.
	 */
	@Test
	public void receivedAlertAndImageReloadAsReceived() throws Exception {
		User bob = new User("bob");
		JSONObject json = new JSONObject().put("command", "alert").put("uid", "a1").put("message", "call me").put("ts", 5);
		HistoryManager history = new HistoryManager("alice", "local", new SqliteHistoryIndex());
		history.load();
		history.saveItem(new ContactItem(true, new TextMessage.TextMessageParser().create(json, bob, null, false)));
		history.addReceivedImage(bob, null, null, null, null, "i1", null, 6000, 6000, "image/jpeg", true, null, 0, 0, 0, 0,
				null, false);
		history.stop();

		HistoryManager reopened = new HistoryManager("alice", "local", new SqliteHistoryIndex());
		reopened.load();
		assertNotNull(reopened.findUserAlert("bob", "a1", true));
		assertNull(reopened.findUserAlert("bob", "a1", false));
		assertNotNull(reopened.findImageByDirection("i1", true));
		assertNull(reopened.findImageByDirection("i1", false));
		reopened.stop();
	}

	/** A voice message keeps its codec through a reload, so the history player can make its decoder again. */
	@Test
	public void voiceMessageKeepsItsCodecThroughReload() {
		HistoryManager history = new HistoryManager("alice", "local", new SqliteHistoryIndex());
		history.load();
		QueuedMessage voice = new QueuedMessage();
		String id = HistoryManager.createId();
		voice.setSubtitle(id);
		voice.setSource(new User("bob"), null, null);
		voice.init("opus", new byte[0], java.util.List.of(new byte[] {1, 2, 3}), 120);
		history.saveItem(voice);
		history.stop();

		HistoryManager reopened = new HistoryManager("alice", "local", new SqliteHistoryIndex());
		reopened.load();
		assertEquals("opus", ((AbstractItem) reopened.findItemById(id)).getKey());
		reopened.stop();
	}
}
