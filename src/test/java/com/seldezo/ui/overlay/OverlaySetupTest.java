package com.seldezo.ui.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import app.roster.ChannelWithSettings;

import com.seldezo.platform.AppGlobals;
import com.seldezo.ui.MainActivity;
import com.seldezo.ui.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/**
 * The floating PTT overlay's permission and its kept set, alice signed in to the server replacement. Apart from
 * OverlayTest: the app's key router is a process-wide singleton bound to the first started app, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlaySetupTest {
	/** With overlays on and no permission to draw them, the main screen asks for it (once an account); Settings opens the system page for this app. */
	@Test
	public void mainScreenAsksForOverlayPermission() throws Exception {
		ShadowSettings.setCanDrawOverlays(false);
		SignedInApp app = SignedInApp.signIn("alice");
		try {
			AppGlobals.getConfig().getEnableOverlays().setValue(true);
			Robolectric.buildActivity(MainActivity.class).setup();
			String title = AppGlobals.getStrings().getString("overlay_permission_title");
			assertTrue(SignedInApp.idleUntil(() -> permissionDialogs(title) == 1));
			assertTrue("asked once an account", AppGlobals.getCurrentAccount().getBoolean("askedForOverlay", false));
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			while (settings != null && !Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(settings.getAction())) {
				settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			assertNotNull("system overlay page", settings);
			assertEquals("package:" + RuntimeEnvironment.getApplication().getPackageName(), settings.getDataString());
		} finally {
			app.stop();
		}
	}

	/** A shown overlay is kept: after the overlay service restarts, the main screen's resume brings the channel's overlay back. */
	@Test
	public void overlaysComeBackAfterRestart() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		SignedInApp app = SignedInApp.signIn("alice");
		try {
			ChannelWithSettings ops = app.client.addChannel("ops", "", true, true, null);
			assertTrue(SignedInApp.idleUntil(() -> ops.getStatus() == 2));
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
			ServiceController<OverlayService> service = Robolectric.buildService(OverlayService.class).create();
			OverlayManager.Companion.getPresenter().show(main.get(), ops);
			assertTrue("shown", SignedInApp.idleUntil(() -> OverlayTest.overlayButton() != null));
			service.destroy();
			assertNull("removed with its service", OverlayTest.overlayButton());

			Robolectric.buildService(OverlayService.class).create();
			main.pause().resume();
			assertTrue("back", SignedInApp.idleUntil(() -> OverlayTest.overlayButton() != null));
		} finally {
			app.stop();
		}
	}

	/** The shown dialogs with the given title. */
	private static int permissionDialogs(String title) {
		int n = 0;
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			android.widget.TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
			n += t != null && title.contentEquals(t.getText()) ? 1 : 0;
		}
		return n;
	}
}
