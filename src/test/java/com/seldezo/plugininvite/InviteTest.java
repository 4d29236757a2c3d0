package com.seldezo.plugininvite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lanrinex.pocid.R;
import com.seldezo.platform.App;
import com.seldezo.platform.plugins.PlugInActivity;
import com.seldezo.platform.plugins.PlugInRegistry;
import com.seldezo.ui.MainActivity;
import com.seldezo.ui.SignedInApp;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pttserver.PeerClient;

/**
 * Inviting coworkers: with invite-coworkers on, the contacts page's invite banner shows and its button opens the
 * plug-in's invite page, which posts the coworker's name and address to the network's web service (user/invite under
 * the custom network's "web" host); the server makes the coworker's account and the page clears its form. A too short
 * phone number is refused first.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {
	static EditText field(View view, String hint) {
		if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText e = field(((ViewGroup) view).getChildAt(i), hint);
			if (e != null) {
				return e;
			}
		}
		return null;
	}

	@Test
	public void invitePageCreatesTheCoworkersAccount() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			// The remote config's invite-coworkers (off by its default here): the app starts the plug-in where it is on.
			new InvitePlugIn().start3(PlugInRegistry.getHost().getEnvironment(), () -> kotlin.Unit.INSTANCE);
			FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of("enable_invite_coworkers", true));
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertTrue("the contacts page's invite banner", SignedInApp.idleUntil(() ->
					main.findViewById(R.id.invite_contact) != null && main.findViewById(R.id.invite_contact).isShown()));
			while (shadowOf(main).getNextStartedActivity() != null) {
				// the screens the start opened
			}
			main.findViewById(R.id.invite_contact).performClick();
			SignedInApp.idleUntil(() -> true);
			Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(PlugInActivity.class.getName(), page.getComponent().getClassName());
			PlugInActivity screen = Robolectric.buildActivity(PlugInActivity.class, page).setup().get();
			View root = screen.getWindow().getDecorView();
			EditText name = field(root, App.getNetworkFactory().getString("invite_name_hint"));
			EditText address = field(root, App.getNetworkFactory().getString("invite_dest_hint"));
			name.setText("Dana Reyes");
			address.setText("555-12");
			screen.findViewById(R.id.sendButton).performClick();
			// A phone number of five digits or fewer is refused before anything is sent.
			String badPhone = App.getNetworkFactory().getString("invite_error_invalid_phone");
			TextView error = screen.findViewById(R.id.description);
			assertTrue("refused", SignedInApp.idleUntil(() -> badPhone.equals(error.getText().toString())));
			address.setText("dana@depot.example");
			screen.findViewById(R.id.sendButton).performClick();
			assertTrue("sent", SignedInApp.idleUntil(() -> name.getText().length() == 0 && address.getText().length() == 0));
			Map<String, Object> found = bob.ask("{\"command\":\"find_username\",\"username\":\"dana\"}");
			assertEquals(null, found.get("error"));
		} finally {
			app.stop();
		}
	}
}
