package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanrinex.pocid.R;
import com.seldezo.platform.AppGlobals;

import app.roster.Channel2;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pttserver.PeerClient;

/**
 * Channel admin lists (J18), as alice, the owner of channel news on the stub server (its status gives her the owner's
 * role): a user she blocks (channel_block) is listed on the channel's blocked-users screen (get_blocked_ex), and the
 * row's Unblock menu (channel_unblock) takes him off the server's list; a member who takes the channel's alerts
 * (set_channel_alert) is listed on the alert-subscribers screen, whose Block menu blocks him.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelAdminListsTest {
	private SignedInApp app;

	@After
	public void tearDown() {
		if (app != null) {
			app.stop();
		}
	}

	/** Signed in as alice, news added to her roster with the owner's role. */
	private void signInAsOwner() throws Exception {
		app = SignedInApp.signIn("alice");
		assertTrue(SignedInApp.idleUntil(app.client::isConnectedToServer));
		Channel2 news = app.client.addChannel("news", "", false, true, null);
		assertTrue("owner's role from the channel's status", SignedInApp.idleUntil(news::canManageUsers));
	}

	/** The admin list of news of the type, as the program opens it, once it shows a row. */
	private static ChannelAdminUserListActivity listWithRows(int type) throws InterruptedException {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		MainActivity.openChannelAdminUsers(host, "news", type);
		ChannelAdminUserListActivity screen = Robolectric.buildActivity(ChannelAdminUserListActivity.class,
				shadowOf(host).getNextStartedActivity()).setup().get();
		ListView list = screen.findViewById(R.id.list);
		assertTrue(searchedUntil(screen, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		return screen;
	}

	/** Long-clicks the only row, bob, and picks the one item of its menu, whose text is given. */
	private static void pickRowMenu(ChannelAdminUserListActivity screen, String item) {
		ListView list = screen.findViewById(R.id.list);
		ListAdapter rows = list.getAdapter();
		assertEquals(1, rows.getCount());
		assertEquals("bob", ((ContactRow) rows.getItem(0)).contact.getName());
		list.getOnItemLongClickListener().onItemLongClick(list, rows.getView(0, null, list), 0, 0);
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(AppGlobals.getNetworkFactory().getString(item),
				((TextView) menu.getAdapter().getView(0, null, menu).findViewById(R.id.name_text)).getText().toString());
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
	}

	/** Runs the screen's search again, with no text, until it shows what is expected (the server has taken a change). */
	private static boolean searchedUntil(ChannelAdminUserListActivity screen, BooleanSupplier shown) throws InterruptedException {
		TextView search = screen.findViewById(R.id.name_text);
		return SignedInApp.idleUntil(() -> {
			if (shown.getAsBoolean()) {
				return true;
			}
			search.setText("");
			screen.findViewById(R.id.search).performClick();
			return false;
		});
	}

	@Test
	public void blockedUserIsListedAndUnblocked() throws Exception {
		signInAsOwner();
		app.client.blockUser("news", "bob", 0); // the channel user's Block menu, for ever
		ChannelAdminUserListActivity screen = listWithRows(1);
		pickRowMenu(screen, "unblock");

		TextView empty = screen.findViewById(R.id.empty);
		String none = AppGlobals.getNetworkFactory().getString("blocked_channel_users_empty");
		assertFalse(none.isEmpty());
		assertTrue(searchedUntil(screen, () -> none.equals(empty.getText().toString())));
	}

	@Test
	public void alertSubscriberIsBlocked() throws Exception {
		signInAsOwner();
		try (PeerClient bob = new PeerClient(app.port, "bob", "bob-pw")) {
			bob.ask("{\"command\":\"set_channel_alert\",\"name\":\"news\",\"level\":3}");
		}
		pickRowMenu(listWithRows(6), "block");

		ListAdapter blocked = ((ListView) listWithRows(1).findViewById(R.id.list)).getAdapter();
		assertEquals(1, blocked.getCount());
		assertEquals("bob", ((ContactRow) blocked.getItem(0)).contact.getName());
	}
}
