package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.ClientCore;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.plugins.PlugInActivity;
import com.seldezo.plugins.PlugInActivityRequest;
import com.seldezo.plugins.PlugInBackAction;
import com.seldezo.ui.signin.TwoFactorViewModel;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pttserver.Server;

/** The welcome screen, signing in to a work network with its errors, signing up. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/** A port that DefaultServers lists for its login hosts; the public network's replacement listens on it. */
	static final int PUBLIC_PORT = 28225;

	/**
	 * The public network's fixed login hosts (DefaultServers) reach this machine through the JVM's hosts file, a
	 * setting that the JVM reads once, at its first name lookup: here, in the sandbox before the app starts.
	 */
	@BeforeClass
	public static void publicHostsHere() throws Exception {
		Path hosts = Files.createTempFile("hosts", "");
		hosts.toFile().deleteOnExit();
		Files.writeString(hosts, "127.0.0.1 login.voicehub.example\n");
		System.setProperty("jdk.net.hosts.file", hosts.toString());
	}

	@Test
	public void welcomeOpensSignUpAndSignIn() throws Exception {
		// A fresh install: the main screen opens the welcome screen.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SignedInApp.started();
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), opened.getComponent().getClassName());
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, opened).setup().get();
		welcome.findViewById(R.id.signUpButton).performClick();
		assertEquals(SignupActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		welcome.findViewById(R.id.seldezoWorkButton).performClick();
		Intent signIn = shadowOf(welcome).getNextStartedActivity();
		assertEquals(SigninActivity.class.getName(), signIn.getComponent().getClassName());
		assertTrue(signIn.getBooleanExtra("mesh", false));
	}

	@Test
	public void signInReportsEmptyFieldAndWrongPasswordThenSignsIn() throws Exception {
		Server server = SignedInApp.server();
		int port = server.start(0);
		try {
			ClientCore client = SignedInApp.started();
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), SigninActivity.class).putExtra("mesh", true).putExtra("welcome", true);
			SigninActivity screen = Robolectric.buildActivity(SigninActivity.class, intent).setup().get();
			EditText user = screen.findViewById(R.id.login_username_value);
			EditText password = screen.findViewById(R.id.login_password_value);
			TextView error = screen.findViewById(R.id.login_error);
			assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
			assertFalse("no badge beside the title", screen.findViewById(R.id.toolbar_badge).isShown());
			((EditText) screen.findViewById(R.id.login_network_value)).setText("127.0.0.1:" + port);
			password.setText("alice-pw");
			shadowOf(screen).clickMenuItem(R.id.menu_signin);
			assertEquals(AppGlobals.getNetworkFactory().getErrorMessage(28, null).toString(), error.getText().toString());

			user.setText("alice");
			password.setText("wrong");
			shadowOf(screen).clickMenuItem(R.id.menu_signin);
			SignedInApp.idleUntil(() -> error.getVisibility() == View.VISIBLE);
			assertEquals(AppGlobals.getNetworkFactory().getErrorMessage(1, null).toString(), error.getText().toString());
			assertEquals("", password.getText().toString());

			password.setText("alice-pw");
			shadowOf(screen).clickMenuItem(R.id.menu_signin);
			assertTrue(SignedInApp.idleUntil(screen::isFinishing));
			assertEquals(2, shadowOf(screen).getResultCode());
			assertTrue(client.isSignedIn());
			assertEquals("alice", client.getAccount().getUsername());
		} finally {
			server.stop();
		}
	}

	@Test
	public void signInToAnUnreachableNetworkReportsIt() throws Exception {
		Server server = SignedInApp.server();
		int port = server.start(0);
		server.stop();
		ClientCore client = SignedInApp.started();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SigninActivity.class).putExtra("mesh", true);
		SigninActivity screen = Robolectric.buildActivity(SigninActivity.class, intent).setup().get();
		TextView error = screen.findViewById(R.id.login_error);
		((EditText) screen.findViewById(R.id.login_network_value)).setText("127.0.0.1:" + port);
		((EditText) screen.findViewById(R.id.login_username_value)).setText("alice");
		((EditText) screen.findViewById(R.id.login_password_value)).setText("alice-pw");
		shadowOf(screen).clickMenuItem(R.id.menu_signin);
		assertTrue(SignedInApp.idleUntil(() -> error.getVisibility() == View.VISIBLE));
		assertEquals(AppGlobals.getNetworkFactory().getString("initial_setup_download_error"), error.getText().toString());
		assertFalse(client.isSignedIn());
		assertFalse(screen.isFinishing());
	}

	/** Welcome -> Sign in (no network) on the public network, while alice is signed in to her work network. */
	@Test
	public void signInOnThePublicNetwork() throws Exception {
		SignedInApp work = SignedInApp.signIn("alice");
		Server server = SignedInApp.server();
		server.start(PUBLIC_PORT);
		try {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), SigninActivity.class).putExtra("welcome", true);
			SigninActivity screen = Robolectric.buildActivity(SigninActivity.class, intent).setup().get();
			TextView error = screen.findViewById(R.id.login_error);
			EditText password = screen.findViewById(R.id.login_password_value);
			((EditText) screen.findViewById(R.id.login_username_value)).setText("bob");
			password.setText("wrong");
			shadowOf(screen).clickMenuItem(R.id.menu_signin);
			assertTrue(SignedInApp.idleUntil(() -> error.getVisibility() == View.VISIBLE));
			assertEquals(AppGlobals.getNetworkFactory().getErrorMessage(1, null).toString(), error.getText().toString());
			// bob's failure leaves alice's session connected
			assertEquals(2, work.client.getConnectionState());

			password.setText("bob-pw");
			shadowOf(screen).clickMenuItem(R.id.menu_signin);
			assertTrue(SignedInApp.idleUntil(screen::isFinishing));
			assertEquals("bob", work.client.getAccount().getUsername());
		} finally {
			server.stop();
			work.stop();
		}
	}

	@Test
	public void signUpCreatesTheAccount() throws Exception {
		Server server = SignedInApp.server();
		int port = server.start(0);
		Server publicServer = SignedInApp.server();
		publicServer.start(PUBLIC_PORT);
		try {
			ClientCore client = SignedInApp.signedIn(port, "alice");
			settings.SettingEntry<String> aliceStatus = client.getAccounts().customStatusSetting();
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignupActivity.class).putExtra("welcome", true);
			SignupActivity screen = Robolectric.buildActivity(SignupActivity.class, intent).setup().get();
			((EditText) screen.findViewById(R.id.signup_username_value)).setText("dave1");
			((EditText) screen.findViewById(R.id.signup_password_value)).setText("dave-pw");
			assertTrue(((EditText) screen.findViewById(R.id.signup_password_value)).getTransformationMethod() instanceof PasswordTransformationMethod);
			((EditText) screen.findViewById(R.id.signup_email_value)).setText("dave@example.com");
			screen.findViewById(R.id.signup_create).performClick();
			assertTrue(SignedInApp.idleUntil(screen::isFinishing));
			assertEquals(2, shadowOf(screen).getResultCode());
			assertTrue(client.getAccounts().contains(new com.seldezo.client.accounts.BaseAccount("dave1", null, null)));
			// registered on the public network, where the new account signs in (not on alice's work network)
			assertTrue(SignedInApp.idleUntil(() -> client.isSignedIn() && "dave1".equals(client.getAccount().getUsername())));
			// the new password is no one's status message
			assertEquals("", aliceStatus.getValue());
		} finally {
			server.stop();
			publicServer.stop();
		}
	}

	/**
	 * The two-step verification screen (a plug-in's screen, as a plug-in's request opens it) asks for a new code with
	 * Resend, whose button says so, and says so (a toast).
	 */
	@Test
	public void verificationCodeResendIsTold() throws Exception {
		SignedInApp.started();
		Bundle account = new Bundle();
		account.putString("username", "alice");
		account.putString("password", "alice-pw");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlugInActivity.class).putExtra("extra_activity_request",
				new PlugInActivityRequest(TwoFactorViewModel.class, R.layout.activity_two_factor, 0, PlugInBackAction.goBack, account));
		PlugInActivity screen = Robolectric.buildActivity(PlugInActivity.class, intent).setup().get();
		// Resend carries its word, readable on the button's colour (the theme's colorButtonNormal).
		TextView resend = screen.findViewById(R.id.resend);
		assertTrue(resend.getText().toString(), resend.getText().toString().startsWith("Resend"));
		android.util.TypedValue button = new android.util.TypedValue();
		assertTrue(screen.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorButtonNormal, button, true));
		assertTrue(androidx.core.graphics.ColorUtils.calculateContrast(resend.getCurrentTextColor(), button.data) >= 4.5);
		resend.performClick();
		String sent = AppGlobals.getNetworkFactory().getString("2fa_code_sent");
		assertTrue(SignedInApp.idleUntil(() -> sent.equals(ContactProfileTest.popupText().trim())));
	}
}
