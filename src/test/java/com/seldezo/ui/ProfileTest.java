package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import com.seldezo.platform.AppGlobals;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pttserver.Server;

/** The own profile (J7): edited and saved to the server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	@Test
	public void ownProfileIsSavedToTheServer() throws Exception {
		Server server = AccountTestApp.server();
		int port = server.start(0);
		try {
			AccountTestApp.signedIn(port, "alice");
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("type", "ACCOUNT");
			ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
			ViewGroup content = (ViewGroup) ((ScrollView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
			((EditText) find(content, EditText.class, null)).setText("Dispatcher, north depot");
			find(content, Button.class, AppGlobals.getNetworkFactory().getString("menu_save")).performClick();
			assertTrue(AccountTestApp.idleUntil(screen::isFinishing));
			assertEquals(22, shadowOf(screen).getResultCode());
			try (InputStream in = new URL("http://127.0.0.1:" + port + "/profile/alice").openStream()) {
				assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Dispatcher, north depot"));
			}
		} finally {
			server.stop();
		}
	}

	private static View find(ViewGroup group, Class<?> type, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (type.isInstance(v) && (text == null || text.equals(((Button) v).getText().toString()))) {
				return v;
			}
		}
		throw new AssertionError(type.getSimpleName() + " " + text + " not shown");
	}
}
