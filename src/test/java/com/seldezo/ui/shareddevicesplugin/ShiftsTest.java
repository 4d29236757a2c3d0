package com.seldezo.ui.shareddevicesplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.ClientCore;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.plugins.PlugInActivity;
import com.seldezo.ui.MainActivity;
import com.seldezo.ui.SeldezoBaseApplication;
import com.seldezo.ui.settings.root.SettingsRootActivity;
import com.seldezo.ui.shifts.ShiftManagerImpl;

import androidx.appcompat.app.AlertDialog;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import pttserver.Accounts;
import pttserver.Server;

/**
 * Shifts on a shared device in the plug-in's own screen: the shift screen opens when the UI becomes active;
 * once the shift is on, the contacts page is titled with the worker's name, plugging in the charger counts down to its
 * end (cancelled here), and the main screen's menu offers End shift; a shift ends by itself when the network's shift
 * timeout is on and its time is up. Each end leaves Start shift for the next worker (the page is titled with the
 * account's name again).
 */
@RunWith(RobolectricTestRunner.class)
public class ShiftsTest {
	static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
			Thread.sleep(250);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		return done.getAsBoolean();
	}

	/** The app's clock runs for the given seconds, a second at a time, the server's answers coming in as they do. */
	static void runFor(int seconds) throws InterruptedException {
		for (int i = 0; i < seconds; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	/** The next screen the app starts that is a plug-in's (the start-shift screen), or null when none comes. */
	private static Intent nextPlugInScreen() throws InterruptedException {
		Intent[] found = new Intent[1];
		idleUntil(() -> {
			for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); i != null && found[0] == null;
					i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
				found[0] = i.getComponent() != null && PlugInActivity.class.getName().equals(i.getComponent().getClassName()) ? i : null;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The user's name in alice's profile on the server replacement (its HTTP profile/NAME). */
	private static String profileName(int port) {
		try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:" + port + "/profile/alice").openStream()) {
			return new org.json.JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getString("name");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The start-shift screen's emergency button: a held press that is cancelled (a parent takes the touch) is released. */
	@Test
	public void cancelledEmergencyPressIsReleased() {
		TrackingButton sos = new TrackingButton(RuntimeEnvironment.getApplication());
		int[] released = new int[1];
		sos.setOnUp(() -> {
			released[0]++;
			return Unit.INSTANCE;
		});
		sos.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		sos.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		assertEquals(1, released[0]);
	}

	@Test
	public void activeUiOpensTheShiftScreen() throws Exception {
		Server server = new Server(Accounts.parse("{\"network\":\"local\",\"users\":[{\"username\":\"alice\",\"password\":\"alice-pw\"}]}"));
		int port = server.start(0);
		try {
			assertTrue("started", idleUntil(() -> SeldezoBaseApplication.getInstance().isReady()));
			ClientCore client = AppGlobals.getClient();
			client.signIn("127.0.0.1:" + port, "alice", "alice-pw", false, false, false, AppGlobals.getUiRunner(), null, null,
					new com.seldezo.core.signin.SignInContext(com.seldezo.core.signin.SignInMethod.QR, null, null));
			assertTrue("signed in", idleUntil(client::isSignedIn));
			// The account is a shared-device one; the network's shift timeout is 60 s, and off.
			ShiftManagerImpl.INSTANCE.getEnabledFlag().setValue(true);
			AppGlobals.getConfig().getShiftTimeoutSeconds().setValue(60);
			// A screen comes up: the UI becomes active with no shift on.
			Robolectric.buildActivity(SettingsRootActivity.class).setup();
			Intent shiftScreen = nextPlugInScreen();
			assertNotNull("shift screen", shiftScreen);
			PlugInActivity screen = Robolectric.buildActivity(PlugInActivity.class, shiftScreen).setup().get();
			// The plug-in's start-shift screen asks the worker's name.
			assertFalse(screen.isFinishing());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.editText).getVisibility());
			assertNotNull(screen.findViewById(R.id.button));
			// Its Help bears its word (a pill, not the bare dot) and views the support page.
			Drawable helpIcon = ((ImageView) screen.findViewById(R.id.menu_support).findViewById(R.id.actionbar_button_icon)).getDrawable();
			assertTrue(helpIcon.getIntrinsicWidth() > helpIcon.getIntrinsicHeight());
			shadowOf(screen).clickMenuItem(R.id.menu_support);
			Intent help = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, help.getAction());
			assertEquals(AppGlobals.getClientListener().getDescriptionText(), help.getDataString());
			// A landscape picture picked for the avatar reaches the screen usable (not recycled); then it is deleted.
			StartShiftProfile profile = screen.findViewById(R.id.profile);
			Bitmap[] picked = new Bitmap[1];
			profile.addListener((bitmap, camera) -> picked[0] = bitmap);
			new ProfileImageCallback(profile).onImagePicked(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), false, 0);
			assertFalse("usable avatar", picked[0].isRecycled());
			new ProfileImageCallback(profile).onImagePicked(0);

			// The worker starts his shift; the main screen's menu then offers End shift in place of Sign out.
			((EditText) screen.findViewById(R.id.editText)).setText("Dave");
			screen.findViewById(R.id.button).performClick();
			assertTrue("shift on", idleUntil(ShiftManagerImpl.INSTANCE::isPending));
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			Menu menu = new RoboMenu(main);
			main.onPrepareOptionsMenu(menu);
			assertEquals(AppGlobals.getNetworkFactory().getString("start_shift_end_shift"), menu.findItem(R.id.menu_end_shift).getTitle().toString());
			assertNull(menu.findItem(R.id.menu_sign_out));
			assertTrue("worker's name", idleUntil(() -> "Dave".equals(profileName(port))));
			// The contacts page is titled with the worker's name during his shift.
			idleUntil(() -> "Dave".equals(String.valueOf(main.getTitle())));
			assertEquals("Dave", String.valueOf(main.getTitle()));

			// With end-shift-on-charging on, plugging in the charger counts down to the shift's end; its Cancel stops that.
			AppGlobals.getConfig().getEndShiftOnDeviceCharging().setValue(true);
			ShadowSettings.setCanDrawOverlays(true);
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
			shadowOf(Looper.getMainLooper()).idle();
			Intent countdown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			while (countdown != null && !ShiftCountdownActivity.class.getName().equals(countdown.getComponent().getClassName())) {
				countdown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			assertNotNull("countdown", countdown);
			ShiftCountdownActivity counting = Robolectric.buildActivity(ShiftCountdownActivity.class, countdown).setup().get();
			Dialog dialog = ShadowDialog.getLatestDialog();
			String countdownSays = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
			assertEquals(AppGlobals.getNetworkFactory().getString("end_shift_countdown"), countdownSays);
			Button cancel = dialog.findViewById(R.id.cancel);
			assertEquals(AppGlobals.getNetworkFactory().getString("button_cancel"), cancel.getText().toString());
			cancel.performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue("closed", counting.isFinishing());
			assertTrue("shift still on", ShiftManagerImpl.INSTANCE.isPending());
			// With the shift timeout off, the shift outlasts its 60 s.
			runFor(90);
			assertTrue("no timeout", ShiftManagerImpl.INSTANCE.isPending());

			// End shift, confirmed: the worker's name is cleared on the server; the device stays signed in for the next
			// worker, and neither the confirmation nor the countdown says otherwise.
			main.onOptionsItemSelected(menu.findItem(R.id.menu_end_shift));
			AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
			String says = ((TextView) confirm.findViewById(android.R.id.message)).getText() + " " + countdownSays;
			Button endNow = confirm.getButton(DialogInterface.BUTTON_POSITIVE);
			// On the dark theme the dialog's buttons are light.
			assertTrue("readable button", Color.luminance(endNow.getCurrentTextColor()) > 0.3f);
			endNow.performClick();
			assertTrue("name cleared", idleUntil(() -> "".equals(profileName(port))));
			idleUntil(() -> "alice".equals(String.valueOf(main.getTitle())));
			assertEquals("alice", String.valueOf(main.getTitle()));
			assertTrue("still signed in", client.isSignedIn());
			assertFalse(says, says.contains("signed out"));
			// Start shift opens for the next worker.
			assertNotNull("start shift after the end", nextPlugInScreen());

			// With the shift timeout on, the next worker's shift ends by itself once its 60 s are up.
			AppGlobals.getConfig().getShiftTimeoutEnabled().setValue(true);
			PlugInActivity next = Robolectric.buildActivity(PlugInActivity.class, shiftScreen).setup().get();
			((EditText) next.findViewById(R.id.editText)).setText("Erin");
			next.findViewById(R.id.button).performClick();
			assertTrue("next worker's name", idleUntil(() -> "Erin".equals(profileName(port))));
			runFor(90);
			assertTrue("timed out", idleUntil(() -> !ShiftManagerImpl.INSTANCE.isPending() && "".equals(profileName(port))));
			// Start shift opens again for the worker after her, asking the name.
			Intent again = nextPlugInScreen();
			assertNotNull("start shift after the timeout", again);
			PlugInActivity last = Robolectric.buildActivity(PlugInActivity.class, again).setup().get();
			assertEquals(View.VISIBLE, last.findViewById(R.id.editText).getVisibility());
		} finally {
			server.stop();
		}
	}
}
