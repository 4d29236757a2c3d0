package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.lanrinex.pocid.R;
import com.seldezo.client.accounts.BaseAccount;
import com.seldezo.client.core.ClientCore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pttserver.PeerClient;
import pttserver.Server;

/** The main screen's status menu, sign out and exit. */
@RunWith(RobolectricTestRunner.class)
public class StatusSignOutTest {
	@Test
	public void statusMenuThenSignOutThenExit() throws Exception {
		Server server = SignedInApp.server();
		int port = server.start(0);
		try {
			ClientCore client = SignedInApp.signedIn(port, "alice");
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			ListView statuses = statusMenu(main);
			for (int i = 0; i < 4; i++) { // available (the current status), solo, busy, offline: a radio each, no check box
				View row = statuses.getAdapter().getView(i, null, statuses);
				assertFalse(SignedInApp.shownIn(row, R.id.menu_check));
				assertTrue(SignedInApp.shownIn(row, R.id.radio));
				assertEquals(i == 0, ((RadioButton) row.findViewById(R.id.radio)).isChecked());
			}
			statuses.performItemClick(statuses.getAdapter().getView(1, null, statuses), 1, 1); // solo
			assertTrue(client.isSoloMode());
			statuses = statusMenu(main);
			assertTrue("solo shown", ((RadioButton) statuses.getAdapter().getView(1, null, statuses).findViewById(R.id.radio)).isChecked());
			statuses.performItemClick(statuses.getAdapter().getView(2, null, statuses), 2, 2); // busy
			assertEquals(3, client.getStatus());
			assertFalse(client.isSoloMode());

			while (shadowOf(main).getNextStartedActivity() != null) {
				// the screens the start opened
			}
			assertTrue(SignedInApp.idleUntil(() -> client.getContacts().findUser("bob") != null)); // alice's contacts
			shadowOf(main).clickMenuItem(R.id.menu_sign_out);
			assertTrue(SignedInApp.idleUntil(() -> !client.isSignedIn()));
			assertEquals(SigninActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
			// bob, signed in next, has his own contacts, not alice's (bob among them)
			SignedInApp.signedIn(port, "bob");
			assertTrue(SignedInApp.idleUntil(() -> client.getContacts().findUser("alice") != null));
			assertNull(client.getContacts().findUser("bob"));
			// With two accounts stored, the status menu opens, and its Change message sends what is typed (alice, online, gets it).
			assertEquals(2, client.getAccounts().getCount());
			try (PeerClient alice = new PeerClient(port, "alice", "alice-pw")) {
				alice.subscribe();
				statusMenu(main);
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
				ClearButtonEditText message = editor.findViewById(R.id.edit);
				message.setText("On the road");
				shadowOf(Looper.getMainLooper()).idle();
				// The field's clear button (the one bitmap it draws over its text) bears its word: a pill, not the bare dot.
				List<Bitmap> drawn = new ArrayList<>();
				message.dispatchDraw(new Canvas(Bitmap.createBitmap(message.getWidth(), message.getHeight(), Bitmap.Config.ARGB_8888)) {
					@Override
					public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
						drawn.add(bitmap);
					}
				});
				assertEquals(1, drawn.size());
				assertTrue(drawn.get(0).getWidth() > drawn.get(0).getHeight());
				editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				while (!"On the road".equals(SignedInApp.pushed(alice, "status_update").get("status_message"))) {
					// bob's statuses before it
				}
				// An emptied message clears it: alice sees none.
				statusMenu(main);
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				editor = (AlertDialog) ShadowDialog.getLatestDialog();
				((ClearButtonEditText) editor.findViewById(R.id.edit)).setText("");
				editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				Object cleared;
				do { // bob's status, not a channel's
					cleared = SignedInApp.pushed(alice, "status_update").get("status_message");
				} while (!"bob".equals(alice.from));
				assertEquals("", cleared);
			}
			// With two accounts stored, Sign out shows the accounts page listing both; a tap on bob signs him in again.
			shadowOf(main).clickMenuItem(R.id.menu_sign_out);
			ListView accounts = main.findViewById(R.id.login_accounts);
			assertTrue("accounts page", SignedInApp.idleUntil(() -> !client.isSignedIn() && accounts.isShown()));
			assertEquals(3, accounts.getAdapter().getCount()); // the work-network header, alice, bob
			int bob = "bob".equals(((BaseAccount) client.getAccounts().getAll()[0]).getUsername()) ? 1 : 2;
			shadowOf(accounts).performItemClick(bob);
			assertTrue(SignedInApp.idleUntil(() -> client.isSignedIn() && "bob".equals(client.getAccount().getUsername())));

			shadowOf(main).clickMenuItem(R.id.menu_exit);
			assertTrue(main.isFinishing());
			assertFalse(client.hasAccount());
		} finally {
			server.stop();
		}
	}

	/** The status message editor follows the session: its OK button turns off once the account signs out. */
	@Test
	public void messageEditorFollowsTheSession() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		statusMenu(main);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View ok = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(ok.isEnabled());
		app.client.signOut();
		assertTrue(SignedInApp.idleUntil(() -> !ok.isEnabled()));
		app.stop();
	}

	/** The main screen's status menu, opened from its app bar. */
	static ListView statusMenu(MainActivity main) throws InterruptedException {
		Object before = ShadowDialog.getLatestDialog();
		shadowOf(main).clickMenuItem(R.id.menu_change_status);
		assertTrue("status menu", SignedInApp.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != before));
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}
}
