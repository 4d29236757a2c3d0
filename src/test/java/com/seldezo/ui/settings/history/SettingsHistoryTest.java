package com.seldezo.ui.settings.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.widget.Spinner;

import com.lanrinex.pocid.shared.ViewIds;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.ConnectCallback;
import com.seldezo.core.signin.SignInContext;
import com.seldezo.platform.App;
import com.seldezo.ui.settings.SettingsScreensTest;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import pttserver.Accounts;
import pttserver.Server;

/** History retention (job J39): signed in on the stub server, a retention chosen on the screen is the account's. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHistoryTest {
	private static final String ACCOUNTS = "{\"network\":\"local\",\"users\":["
			+ "{\"username\":\"alice\",\"password\":\"alice-pw\",\"contacts\":[\"bob\"]},"
			+ "{\"username\":\"bob\",\"password\":\"bob-pw\",\"contacts\":[\"alice\"]}]}";

	@Test
	public void retentionChosenOnScreenIsStoredForTheAccount() throws Exception {
		Server server = new Server(Accounts.parse(ACCOUNTS));
		int port = server.start(0);
		try {
			SettingsScreensTest.startApp();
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
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			SettingsHistoryActivity activity = Robolectric.buildActivity(SettingsHistoryActivity.class).setup().get();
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
}
