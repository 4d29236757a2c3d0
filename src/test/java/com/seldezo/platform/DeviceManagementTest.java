package com.seldezo.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import com.seldezo.ui.SignedInApp;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;

import com.seldezo.client.core.ClientCore;
import com.seldezo.ui.settings.SettingsScreensTest;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pttserver.Accounts;
import pttserver.Server;

/** Device-management restrictions: a managed configuration pushed by the device's MDM signs the app in; emptied, it signs the account out. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagementTest {
	private static final String ACCOUNTS = "{\"network\":\"local\",\"users\":["
			+ "{\"username\":\"alice\",\"password\":\"alice-pw\",\"contacts\":[\"bob\"]},"
			+ "{\"username\":\"bob\",\"password\":\"bob-pw\",\"contacts\":[\"alice\"]}]}";

	@Test
	public void managedConfigurationSignsInAndEmptiedSignsOut() throws Exception {
		Server server = new Server(Accounts.parse(ACCOUNTS));
		int port = server.start(0);
		try {
			SignedInApp.started();
			ClientCore client = App.getClient();
			Context app = RuntimeEnvironment.getApplication();
			Bundle managed = new Bundle();
			managed.putString("username", "bob");
			managed.putString("password", "bob-pw");
			managed.putString("network", "127.0.0.1:" + port);
			RestrictionsManager restrictions = (RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE);
			shadowOf(restrictions).setApplicationRestrictions(managed);
			app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
			for (int i = 0; i < 60 && !(client.isSignedIn() && "bob".equals(client.getAccount().getUsername())); i++) {
				Thread.sleep(250);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
			assertTrue("signed in", client.isSignedIn());
			assertEquals("bob", client.getAccount().getUsername());

			// The MDM removes the managed account: the app signs out of it and keeps no current account.
			shadowOf(restrictions).setApplicationRestrictions(new Bundle());
			app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
			assertTrue("signed out", SignedInApp.idleUntil(() -> !client.isSignedIn()));
			assertFalse(client.hasAccount());
		} finally {
			server.stop();
		}
	}
}
