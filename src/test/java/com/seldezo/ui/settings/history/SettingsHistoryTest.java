package com.seldezo.ui.settings.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.history.HistoryManager;
import app.history.MessageItem;
import app.roster.User;

import com.lanrinex.pocid.shared.ViewIds;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.ConnectCallback;
import com.seldezo.core.signin.SignInContext;
import com.seldezo.platform.App;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.history.SqliteHistoryIndex;
import com.seldezo.ui.SignedInApp;
import com.seldezo.ui.settings.SettingsScreensTest;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import pttserver.Accounts;
import pttserver.Server;

/**
 * History retention and clearing: signed in on the stub server, a retention chosen on the screen is the
 * account's and is enforced on its history; clearing all history empties it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsHistoryTest {
	private static final String ACCOUNTS = "{\"network\":\"local\",\"users\":["
			+ "{\"username\":\"alice\",\"password\":\"alice-pw\",\"contacts\":[\"bob\"]},"
			+ "{\"username\":\"bob\",\"password\":\"bob-pw\",\"contacts\":[\"alice\"]}]}";

	/** The signed-in account's history as its SQLite table holds it, opened afresh (stop it after use). */
	private static HistoryManager stored(SignedInApp app) {
		HistoryManager history = new HistoryManager(app.client.getAccount().getUsername(), app.client.getAccount().getServerName(),
				new SqliteHistoryIndex());
		history.load();
		return history;
	}

	/** How many items the signed-in account's SQLite table holds. */
	private static int storedCount(SignedInApp app) {
		HistoryManager history = stored(app);
		history.stop();
		return history.getItemCount();
	}

	/** The history settings screen, with storage the app may write to. */
	private static SettingsHistoryActivity openScreen() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Robolectric.buildActivity(SettingsHistoryActivity.class).setup().get();
	}

	@Test
	public void retentionChosenOnScreenIsStoredForTheAccount() throws Exception {
		Server server = new Server(Accounts.parse(ACCOUNTS));
		int port = server.start(0);
		try {
			SignedInApp.started();
			ClientCore client = App.getClient();
			final String[] error = new String[1];
			client.signIn("127.0.0.1:" + port, "alice", "alice-pw", false, false, false, App.getUiRunner(), new ConnectCallback() {
				@Override public String getName() { return null; }
				@Override public void onCancel() { }
				@Override public void onError(ErrorReason reason) { error[0] = String.valueOf(reason); }
			}, null, new SignInContext(null, null, null));
			for (int i = 0; i < 60 && error[0] == null && !(client.isSignedIn() && client.getContacts().isLoaded()); i++) {
				Thread.sleep(250);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
			assertNull(error[0]);
			assertTrue(client.isSignedIn());
			SettingsHistoryActivity activity = openScreen();
			Spinner retention = activity.findViewById(ViewIds.retention);
			assertTrue(retention.isEnabled());
			// Choices: never, on sign-out, 30, 21, 14, 7 days, 1 day, 8 hours, immediately.
			retention.setSelection(5);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(7 * 24, (int) client.getAccounts().statusSetting().getValue());
		} finally {
			server.stop();
		}
	}

	/** Clearing all history on the screen removes the account's SQLite rows and its image files. */
	@Test
	public void clearAllRemovesRowsAndImageFiles() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try {
			HistoryManager history = app.client.getHistory();
			assertTrue(SignedInApp.idleUntil(history::isLoaded));
			User bob = new User("bob");
			history.addSentText("hi bob", bob, 1000, true, null, 1);
			history.addSentImage(bob, null, null, new byte[] {1, 2}, new byte[] {3, 4, 5}, null, 2000, 2000, "image/jpeg", 1, false);
			File images = new File(HistoryManager.getPath(app.client.getAccount().getUsername(), app.client.getAccount().getServerName())
					+ "images");
			assertEquals(2, images.list().length);
			AppGlobals.getConfig().getLightTheme().setValue(true);
			SettingsHistoryActivity activity = openScreen();
			View clear = activity.findViewById(ViewIds.clear);
			assertTrue(clear.isEnabled());
			clear.performClick();
			AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
			// On the light theme the dialog's message and buttons are dark.
			for (TextView text : new TextView[] {confirm.findViewById(android.R.id.message), confirm.getButton(AlertDialog.BUTTON_POSITIVE)}) {
				assertTrue("readable " + text.getText(), Color.luminance(text.getCurrentTextColor()) < 0.3f);
			}
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, history.getItemCount());
			assertEquals(0, images.list().length);
			assertEquals(0, storedCount(app));
		} finally {
			app.stop();
		}
	}

	/**
	 * A retention that would drop stored history asks first; confirmed, the items older than it are deleted
	 * from the account's history and its SQLite table, newer ones stay.
	 */
	@Test
	public void shorterRetentionConfirmedDeletesOlderItems() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try {
			HistoryManager history = app.client.getHistory();
			assertTrue(SignedInApp.idleUntil(history::isLoaded));
			User bob = new User("bob");
			long now = System.currentTimeMillis();
			history.addSentText("old", bob, now - 10L * 24 * 3600 * 1000, true, null, 1);
			history.addSentText("new", bob, now - 3600 * 1000, true, null, 1);
			SettingsHistoryActivity activity = openScreen();
			// Choices: never, on sign-out, 30, 21, 14, 7 days, ...
			((Spinner) activity.findViewById(ViewIds.retention)).setSelection(5);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(2, history.getItemCount());
			AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(7 * 24, (int) app.client.getAccounts().statusSetting().getValue());
			assertTrue(SignedInApp.idleUntil(() -> history.getItemCount() == 1 && storedCount(app) == 1));
			HistoryManager reopened = stored(app);
			assertEquals("new", ((MessageItem) reopened.loadPage(bob, 0, 10, -1, null).getSource().get(0)).getTextFor(8));
			reopened.stop();
		} finally {
			app.stop();
		}
	}

	/**
	 * The size limits: an image-count limit below the images the history holds asks first, and confirmed it
	 * is the account's stored limit; a voice size above the voice data held is stored at once.
	 */
	@Test
	public void sizeLimitsChosenOnScreenAreStoredForTheAccount() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try {
			HistoryManager history = app.client.getHistory();
			assertTrue(SignedInApp.idleUntil(history::isLoaded));
			User bob = new User("bob");
			for (int i = 0; i < 101; i++) {
				history.addSentImage(bob, null, null, new byte[] {1}, new byte[] {2}, null, 1000 + i, 1000 + i, "image/jpeg", 1, false);
			}
			SettingsHistoryActivity activity = openScreen();
			Spinner images = activity.findViewById(ViewIds.imageSize);
			assertTrue(images.isEnabled());
			// Choices: 10000, 5000, 2000, 1000, 500, 100 images.
			images.setSelection(5);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1000, (int) app.client.getAccounts().historyImageSetting().getValue());
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(100, (int) app.client.getAccounts().historyImageSetting().getValue());
			Spinner voice = activity.findViewById(ViewIds.voiceSize);
			assertTrue(voice.isEnabled());
			assertEquals("256 MB", ((TextView) voice.getSelectedView()).getText().toString());
			// Choices: 1024, 512, 256, 128, 64, 32, 16 MB.
			voice.setSelection(4);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(64, (int) app.client.getAccounts().historyVoiceSetting().getValue());
		} finally {
			app.stop();
		}
	}

	/** The "on sign-out" retention: chosen on the screen, the account's history is deleted when the user signs out. */
	@Test
	public void signOutRetentionClearsHistoryOnSignOut() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try {
			HistoryManager history = app.client.getHistory();
			assertTrue(SignedInApp.idleUntil(history::isLoaded));
			String user = app.client.getAccount().getUsername();
			String network = app.client.getAccount().getServerName();
			history.addSentText("hi bob", new User("bob"), System.currentTimeMillis() - 60000, true, null, 1);
			SettingsHistoryActivity activity = openScreen();
			((Spinner) activity.findViewById(ViewIds.retention)).setSelection(1);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(-1, (int) app.client.getAccounts().statusSetting().getValue());
			app.client.signOut();
			assertTrue(SignedInApp.idleUntil(() -> app.client.getHistory() == null));
			HistoryManager reopened = new HistoryManager(user, network, new SqliteHistoryIndex());
			reopened.load();
			assertEquals(0, reopened.getItemCount());
			reopened.stop();
		} finally {
			app.stop();
		}
	}

	/** The "immediately" retention, confirmed, deletes the whole history at once. */
	@Test
	public void immediateRetentionDeletesTheHistory() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try {
			HistoryManager history = app.client.getHistory();
			assertTrue(SignedInApp.idleUntil(history::isLoaded));
			history.addSentText("hi bob", new User("bob"), System.currentTimeMillis() - 60000, true, null, 1);
			SettingsHistoryActivity activity = openScreen();
			((Spinner) activity.findViewById(ViewIds.retention)).setSelection(8);
			shadowOf(Looper.getMainLooper()).idle();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, (int) app.client.getAccounts().statusSetting().getValue());
			assertTrue(SignedInApp.idleUntil(() -> history.getItemCount() == 0 && storedCount(app) == 0));
		} finally {
			app.stop();
		}
	}
}
