package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.LoginServerConnector;
import com.seldezo.platform.AppGlobals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.session.StringUtils;

import pttserver.Server;

/** The private info, opened from the own profile, loaded from the server and saved to it; the change of password: the current one is checked, then the server takes the new one. */
@RunWith(RobolectricTestRunner.class)
public class PrivateInfoTest {
	@Test
	public void privateInfoIsLoadedAndSaved() throws Exception {
		Server server = SignedInApp.server();
		int port = server.start(0);
		try {
			SignedInApp.signedIn(port, "alice");
			// The own profile's private info row opens the screen.
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("type", "ACCOUNT");
			ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
			profile.findViewById(R.id.profile_account_private_info).performClick();
			Intent opened = shadowOf(profile).getNextStartedActivity();
			assertEquals(PrivateInfoActivity.class.getName(), opened.getComponent().getClassName());
			PrivateInfoActivity screen = Robolectric.buildActivity(PrivateInfoActivity.class, opened).setup().get();
			EditText email = screen.findViewById(R.id.private_info_email_value);
			assertTrue(SignedInApp.idleUntil(() -> "alice@example.com".equals(email.getText().toString())));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.root).getVisibility());
			// The server verifies no phone: the verify button is offered, the verified label is not.
			assertEquals(View.VISIBLE, screen.findViewById(R.id.private_info_phone_verify).getVisibility());
			assertEquals(View.GONE, screen.findViewById(R.id.private_info_phone_verified).getVisibility());

			email.setText("alice@north.example");
			shadowOf(screen).clickMenuItem(R.id.menu_save);
			assertTrue("saved", SignedInApp.idleUntil(screen::isFinishing));
			PrivateInfoActivity again = Robolectric.buildActivity(PrivateInfoActivity.class).setup().get();
			EditText stored = again.findViewById(R.id.private_info_email_value);
			assertTrue(SignedInApp.idleUntil(() -> "alice@north.example".equals(stored.getText().toString())));
		} finally {
			server.stop();
		}
	}

	@Test
	public void changePasswordChecksTheCurrentOneAndChangesIt() throws Exception {
		Server server = SignedInApp.server();
		int port = server.start(0);
		try {
			ClientCore client = SignedInApp.signedIn(port, "alice");
			ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
			EditText old = screen.findViewById(R.id.old_password_value);
			((EditText) screen.findViewById(R.id.new_password_value)).setText("north-42");
			assertTrue(old.getTransformationMethod() instanceof PasswordTransformationMethod);
			assertTrue(((EditText) screen.findViewById(R.id.new_password_value)).getTransformationMethod() instanceof PasswordTransformationMethod);
			old.setText("wrong");
			shadowOf(screen).clickMenuItem(R.id.menu_done);
			TextView toast = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.text);
			assertEquals(AppGlobals.getNetworkFactory().getString("error_invalid_current_password"), toast.getText().toString());

			old.setText("alice-pw");
			shadowOf(screen).clickMenuItem(R.id.menu_done);
			assertTrue(SignedInApp.idleUntil(screen::isFinishing));
			assertNull(new LoginServerConnector(client).login(client.getAccount(), StringUtils.encode("north-42")).error);
			assertEquals("invalid password", new LoginServerConnector(client).login(client.getAccount(), "alice-pw").error);
		} finally {
			server.stop();
		}
	}
}
