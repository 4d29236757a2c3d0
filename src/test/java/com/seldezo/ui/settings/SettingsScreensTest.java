package com.seldezo.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import com.seldezo.ui.SignedInApp;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.expiry.RelayServer;

import com.lanrinex.pocid.R;
import com.lanrinex.pocid.shared.ViewIds;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ConfigStore;
import com.seldezo.client.core.Contact;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.AppInfo;
import com.seldezo.pttbuttons.ButtonSourceType;
import com.seldezo.platform.buttons.HardwarePttButton;
import com.seldezo.platform.buttons.HeadsetButton;
import com.seldezo.platform.buttons.KeyPttButton;
import com.seldezo.platform.buttons.PttButtonManager;
import com.seldezo.ui.AboutActivity;
import com.seldezo.ui.AddPttButtonActivity;
import com.seldezo.ui.AdvancedSettingsActivity;
import com.seldezo.ui.MainActivity;
import com.seldezo.ui.MeshUserProfileActivity;
import com.seldezo.ui.PttButtonConfigureActivity;
import com.seldezo.ui.PttButtonsActivity;
import com.seldezo.ui.ReportProblemActivity;
import com.seldezo.ui.settings.appearance.SettingsAppearanceActivity;
import com.seldezo.ui.settings.audio.SettingsAudioActivity;
import com.seldezo.ui.settings.behavior.SettingsBehaviorActivity;
import com.seldezo.ui.settings.notifications.SettingsNotificationsActivity;
import com.seldezo.ui.settings.notifications.SettingsNotificationsDetailActivity;
import com.seldezo.ui.settings.root.SettingsRootActivity;
import com.seldezo.ui.widget.LabeledModeControlledEditText;
import com.seldezo.ui.widget.LabeledModeControlledView;


import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screens and PTT buttons: each screen opens, a change made
 * through its view is stored in the app's settings and read back from there.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	private static ConfigStore config() {
		return AppGlobals.getConfig();
	}

	/** The first text view under the view whose text matches. */
	private static View findText(View view, Predicate<String> match) {
		if (view instanceof TextView && match.test(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), match);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** A bare language key (lower-case words joined by "_"), which a screen shows where its text is missing. */
	private static final Predicate<String> RAW_KEY = text -> text.matches("[a-z0-9]+(_[a-z0-9]+)+");

	private static ViewGroup laidOut(ViewGroup list) {
		shadowOf(Looper.getMainLooper()).idle();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 480, 20000);
		return list;
	}

	private static KeyPttButton keyButton(int keyCode) {
		for (Object button : ((PttButtonManager) AppGlobals.getPttButtons()).getButtons()) {
			if (button instanceof KeyPttButton && ((KeyPttButton) button).getKeyCode() == keyCode) return (KeyPttButton) button;
		}
		return null;
	}

	@Test
	public void rootRowOpensAppearance() throws Exception {
		SignedInApp.started();
		SettingsRootActivity activity = Robolectric.buildActivity(SettingsRootActivity.class).setup().get();
		ViewGroup list = laidOut(activity.findViewById(ViewIds.recyclerView));
		String title = AppGlobals.getStrings().getString("options_appearance");
		View row = findText(list, title::equals);
		assertNotNull("row " + title, row);
		((View) row.getParent().getParent()).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsAppearanceActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void appearanceShowsItsChoicesOnTheNextVisit() throws Exception {
		SignedInApp.started();
		SettingsAppearanceActivity activity = Robolectric.buildActivity(SettingsAppearanceActivity.class).setup().get();
		((SeekBar) activity.findViewById(ViewIds.fontBoostSeekBar)).setProgress(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(50, (int) config().getFontBoost().getValue());
		assertEquals("+50%", ((TextView) activity.findViewById(ViewIds.fontBoostGainLabel)).getText().toString());
		activity.findViewById(ViewIds.fixedOrientationSwitch).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotEquals(-1, (int) config().getFixedOrientation().getValue());
		Spinner theme = activity.findViewById(ViewIds.themeSpinner);
		theme.setSelection(1);
		((Spinner) activity.findViewById(ViewIds.languageSpinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(config().getLightTheme().getValue());

		SettingsAppearanceActivity again = Robolectric.buildActivity(SettingsAppearanceActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((Spinner) again.findViewById(ViewIds.themeSpinner)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) again.findViewById(ViewIds.languageSpinner)).getSelectedItemPosition());
		assertEquals(2, ((SeekBar) again.findViewById(ViewIds.fontBoostSeekBar)).getProgress());
	}

	/** Switched on then off, noise suppression is stored each time; the gain slider shows the stored gain on the next visit. */
	@Test
	public void audioStoresNoiseSuppressionAndShowsTheGain() throws Exception {
		SignedInApp.started();
		boolean before = config().getEnableNoiseSuppression().getValue();
		SettingsAudioActivity activity = Robolectric.buildActivity(SettingsAudioActivity.class).setup().get();
		// Each gain slider stands right under its gain label.
		ViewGroup page = (ViewGroup) activity.findViewById(ViewIds.playbackGainSeekBar).getParent();
		for (int[] gain : new int[][] {{ViewIds.playbackGainLabel, ViewIds.playbackGainSeekBar}, {ViewIds.recordingGainLabel, ViewIds.recordingGainSeekBar}}) {
			assertEquals(page.indexOfChild(page.findViewById(gain[0])) + 1, page.indexOfChild(page.findViewById(gain[1])));
		}
		View noiseSuppression = activity.findViewById(ViewIds.noiseSuppressionSwitch);
		noiseSuppression.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(!before, config().getEnableNoiseSuppression().getValue());
		noiseSuppression.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before, config().getEnableNoiseSuppression().getValue());
		// The slider holds the gain plus 20.
		((SeekBar) activity.findViewById(ViewIds.playbackGainSeekBar)).setProgress(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-17, (int) config().getPlaybackAmplifierGain().getValue());

		SettingsAudioActivity again = Robolectric.buildActivity(SettingsAudioActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, ((SeekBar) again.findViewById(ViewIds.playbackGainSeekBar)).getProgress());
	}

	@Test
	public void behaviourStoresRunOnStartupEachTime() throws Exception {
		SignedInApp.started();
		boolean before = config().getAutostart().getValue();
		SettingsBehaviorActivity activity = Robolectric.buildActivity(SettingsBehaviorActivity.class).setup().get();
		activity.findViewById(ViewIds.autoStartSwitch).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(!before, config().getAutostart().getValue());
		activity.findViewById(ViewIds.autoStartSwitch).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before, config().getAutostart().getValue());
	}

	private static void leave(ActivityController<AdvancedSettingsActivity> screen) {
		screen.get().finish();
		screen.pause();
	}

	/** The admin's profile screen (offline), recreated in edit mode as on rotation: the name row keeps the name, not the job title row's text. */
	@Test
	public void adminProfileNameRowKeepsItsTextWhenRecreated() throws Exception {
		SignedInApp.signIn("alice").stop();
		ActivityController<MeshUserProfileActivity> screen = Robolectric.buildActivity(MeshUserProfileActivity.class).setup();
		shadowOf(screen.get()).clickMenuItem(R.id.menu_edit);
		screen.recreate();
		LabeledModeControlledEditText name = screen.get().findViewById(R.id.profileDisplayNameEdit);
		assertEquals(LabeledModeControlledView.Mode.EDIT, name.getMode());
		assertEquals("alice", name.getValue().toString());
	}

	/**
	 * The boxes are stored on leaving and shown on the next visit, which stores them again as they are shown; the
	 * running session takes the keep-alive (of the host's network, mobile) and TCP-only at once, and a new session
	 * starts with TCP-only as set.
	 */
	@Test
	public void advancedKeepsItsBoxesOverVisits() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		// TCP-only is off by default: the session's relay sends its keep-alive (rlka) by UDP, which the server echoes.
		assertTrue("rlka by UDP", SignedInApp.idleUntil(() -> app.server.relayKeepAlives.getOrDefault("alice", 0) > 0));
		boolean tls = config().getEnableTls().getValue();
		ActivityController<AdvancedSettingsActivity> screen = Robolectric.buildActivity(AdvancedSettingsActivity.class).setup();
		CheckBox tlsBox = screen.get().findViewById(R.id.advanced_tls);
		assertEquals(tls, tlsBox.isChecked());
		// Each section's title stands right above its first control.
		ViewGroup page = (ViewGroup) tlsBox.getParent();
		int[][] sections = {{R.id.advanced_networking_mobile_title, R.id.advanced_keep_alive_mobile_title},
				{R.id.advanced_networking_wifi_title, R.id.advanced_keep_alive_wifi_title},
				{R.id.advanced_security_title, R.id.advanced_tls}, {R.id.advanced_privacy_title, R.id.advanced_disable_analytics}};
		for (int[] section : sections) {
			assertEquals(page.indexOfChild(page.findViewById(section[1])) - 1, page.indexOfChild(page.findViewById(section[0])));
		}
		tlsBox.performClick();
		screen.get().findViewById(R.id.advanced_tcp_only_mobile).performClick();
		((Spinner) screen.get().findViewById(R.id.advanced_keep_alive_mobile)).setSelection(1);
		screen.get().findViewById(R.id.advanced_disable_analytics).performClick();
		int keepAlives = app.server.keepAlives.getOrDefault("alice", 0);
		leave(screen);
		int relayKeepAlives = app.server.relayKeepAlives.get("alice");
		assertEquals(!tls, config().getEnableTls().getValue());
		assertTrue(config().getUseOnlyTcp().getValue());
		assertTrue(config().getDisableAnalytics().getValue());
		// The session's keep-alive reaches the server within the 50 s chosen (not the 230 s it started with), after the
		// one that TCP-only's change sends at once; meanwhile (more than rlka's 30 s) no rlka came.
		assertTrue(SignedInApp.idleUntil(() -> app.server.keepAlives.getOrDefault("alice", 0) > keepAlives + 1));
		assertEquals(relayKeepAlives, (int) app.server.relayKeepAlives.get("alice"));
		// The next session starts TCP-only.
		app.client.disconnect();
		assertTrue(SignedInApp.idleUntil(() -> !app.client.isSignedIn()));
		app.client.reconnect();
		assertTrue(SignedInApp.idleUntil(() -> app.client.isSignedIn() && app.client.getConnectionState() == 2));
		assertTrue(RelayServer.getInstance().isTcpOnly());

		screen = Robolectric.buildActivity(AdvancedSettingsActivity.class).setup();
		assertTrue(((CheckBox) screen.get().findViewById(R.id.advanced_tcp_only_mobile)).isChecked());
		screen.get().findViewById(R.id.advanced_tls).performClick();
		screen.get().findViewById(R.id.advanced_tcp_only_mobile).performClick();
		leave(screen);
		assertEquals(tls, config().getEnableTls().getValue());
		assertFalse(config().getUseOnlyTcp().getValue());
		assertTrue(config().getDisableAnalytics().getValue());
		assertTrue(SignedInApp.idleUntil(() -> !RelayServer.getInstance().isTcpOnly()));
		app.stop();
	}

	@Test
	public void aboutOpensReportProblem() throws Exception {
		SignedInApp.started();
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		activity.findViewById(R.id.about_report_problem).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReportProblemActivity.class.getName(), next.getComponent().getClassName());
	}

	/** The About screen names the app before its version. */
	@Test
	public void aboutNamesTheAppAndItsVersion() throws Exception {
		SignedInApp.started();
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		String expected = activity.getString(R.string.app_name) + " " + AppInfo.getVersionName();
		assertEquals(expected, ((TextView) activity.findViewById(R.id.about_app_name)).getText().toString());
	}
	/** The speaker: an AudioTrack that counts the 16-bit samples written to it (Robolectric's keeps bytes only). */
	@Implements(AudioTrack.class)
	public static class CountingAudioTrack extends ShadowAudioTrack {
		static final AtomicInteger samples = new AtomicInteger();

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			samples.addAndGet(size);
			return size;
		}
	}

	/** The alert sounds screen shows several rows at once; a sound turned off and on, then another picked and played. */
	@Test
	@Config(shadows = CountingAudioTrack.class)
	public void alertSoundTurnsOffAndPicksAnotherSound() throws Exception {
		SignedInApp.started();
		boolean enabled = config().getAudioCTS().getValue();
		String sound = config().getFileCTS().getValue();
		SettingsNotificationsActivity activity = Robolectric.buildActivity(SettingsNotificationsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((ViewGroup) activity.findViewById(R.id.recycler)).getChildCount() > 3);
		// Rows: volume, the PTT alerts header, then the "alert_cts" row; each row shows its text, not its key.
		ViewGroup alerts = laidOut(activity.findViewById(R.id.recycler));
		assertNull(findText(alerts, RAW_KEY));
		View ctsRow = alerts.getChildAt(2);
		ctsRow.findViewById(R.id.sound_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(!enabled, config().getAudioCTS().getValue());
		ctsRow.findViewById(R.id.sound_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(enabled, config().getAudioCTS().getValue());
		ctsRow.findViewById(R.id.details_button).performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsNotificationsDetailActivity.class.getName(), detail.getComponent().getClassName());
		SettingsNotificationsDetailActivity sounds = Robolectric.buildActivity(SettingsNotificationsDetailActivity.class, detail).setup().get();
		ViewGroup list = laidOut(sounds.findViewById(R.id.recycler));
		assertNull(findText(list, RAW_KEY));
		list.getChildAt(list.getChildCount() - 1).performClick();
		assertNotEquals(sound, config().getFileCTS().getValue());
		// The chosen sound plays: the player gets the wave's 1200 samples.
		assertTrue(SignedInApp.idleUntil(() -> CountingAudioTrack.samples.get() >= 1200));
	}
	@Test
	public void pttKeyIsAddedAsButtonAndConfigured() throws Exception {
		SignedInApp.started();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ActivityController<PttButtonsActivity> screen = Robolectric.buildActivity(PttButtonsActivity.class).setup();
		PttButtonsActivity buttons = screen.get();
		// The round add button says what it adds.
		assertEquals(AppGlobals.getNetworkFactory().getString("advanced_ptt_button_add"), buttons.findViewById(R.id.fab).getContentDescription());
		buttons.findViewById(R.id.fab).performClick();
		Intent add = shadowOf(buttons).getNextStartedActivity();
		assertEquals(AddPttButtonActivity.class.getName(), add.getComponent().getClassName());
		screen.pause();
		AddPttButtonActivity adding = Robolectric.buildActivity(AddPttButtonActivity.class, add).setup().get();
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertNotNull(waiting);
		waiting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		waiting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(adding.isFinishing());
		KeyPttButton camera = keyButton(KeyEvent.KEYCODE_CAMERA);
		assertNotNull("camera key added", camera);
		assertTrue(config().getJsonArrayValue("pttButtons").toString().contains("\"id\":\"" + camera.getId() + "\""));

		// Back on the list, the new button's row opens its configuration; the background switch is stored.
		screen.resume();
		ListView list = buttons.findViewById(R.id.pttButtonsList);
		// Each row shows its button's icon beside its name.
		shadowOf(Looper.getMainLooper()).idle();
		View icon = list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.buttonImage);
		int[] iconAt = new int[2];
		int[] nameAt = new int[2];
		icon.getLocationInWindow(iconAt);
		list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.buttonName).getLocationInWindow(nameAt);
		assertTrue(icon.isShown() && iconAt[0] + icon.getWidth() <= nameAt[0]);
		Intent configure = null;
		for (int row = 0; configure == null && row < list.getAdapter().getCount(); row++) {
			list.performItemClick(null, row, row);
			Intent next = shadowOf(buttons).getNextStartedActivity();
			if (next != null && camera.getId().equals(next.getStringExtra("buttonId"))) configure = next;
		}
		assertNotNull("row of the camera key", configure);
		assertEquals(PttButtonConfigureActivity.class.getName(), configure.getComponent().getClassName());
		PttButtonConfigureActivity options = Robolectric.buildActivity(PttButtonConfigureActivity.class, configure).setup().get();
		// A key's screen shows none of the voice-activation controls (which pushed Remove below the window).
		assertEquals(View.GONE, options.findViewById(R.id.sensitivitySeekBar).getVisibility());
		CheckBox background = options.findViewById(R.id.backgroundRemoteControlCheckBox);
		boolean before = background.isChecked();
		background.performClick();
		assertEquals(!before, keyButton(KeyEvent.KEYCODE_CAMERA).isHandleInBackground());
		assertTrue(config().getJsonArrayValue("pttButtons").toString().contains("\"handleInBackground\":" + !before));
	}

	/** A row picked with the keys on the buttons' list stays picked when the list reloads on a button's change. */
	@Test
	public void pttButtonsListKeepsKeySelectionOverAChange() throws Exception {
		SignedInApp.started();
		for (int key : new int[] {KeyEvent.KEYCODE_CAMERA, KeyEvent.KEYCODE_F1}) {
			AppGlobals.getPttButtons().isButtonAllowed(new HardwarePttButton(Analytics.getIdGenerator().generate(), Integer.toString(key), Contact.Mode.HOLD_TO_TALK, false), false);
		}
		PttButtonsActivity buttons = Robolectric.buildActivity(PttButtonsActivity.class).setup().visible().get();
		ListView list = buttons.findViewById(R.id.pttButtonsList);
		list.requestFocus();
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		shadowOf(Looper.getMainLooper()).idle();
		int picked = list.getSelectedItemPosition();
		assertTrue(picked >= list.getHeaderViewsCount());
		AppGlobals.getPttButtons().applyChange(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(picked, list.getSelectedItemPosition());
	}

	/** The main screen opens the settings; back from them, it takes the keys of a PTT key added there. */
	@Test
	public void mainScreenTakesKeysOfAButtonAddedInSettings() throws Exception {
		SignedInApp.started();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_options));
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsRootActivity.class.getName(), settings.getComponent().getClassName());
		AppGlobals.getPttButtons().isButtonAllowed(new HardwarePttButton(Analytics.getIdGenerator().generate(), Integer.toString(KeyEvent.KEYCODE_CAMERA), Contact.Mode.HOLD_TO_TALK, false), false);
		shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertTrue(main.getWindow().getDecorView().isFocusable());
	}

	@Test
	public void headsetTypeChoiceIsStored() throws Exception {
		SignedInApp.started();
		HeadsetButton headset = new HeadsetButton(Analytics.getIdGenerator().generate(), Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK),
				Contact.Mode.HOLD_TO_TALK, ButtonSourceType.Headset2, true);
		AppGlobals.getPttButtons().isButtonAllowed(headset, false);
		Intent configure = new Intent(RuntimeEnvironment.getApplication(), PttButtonConfigureActivity.class).putExtra("buttonId", headset.getId());
		PttButtonConfigureActivity options = Robolectric.buildActivity(PttButtonConfigureActivity.class, configure).setup().get();
		// The second headset type on the button's screen is stored, as every other choice there.
		options.findViewById(R.id.buttonType2).performClick();
		assertTrue(config().getJsonArrayValue("pttButtons").toString().contains("\"type\":\"Headset3\""));
	}

	@Test
	public void teloVendorKeyIsAddedAsButton() throws Exception {
		ShadowBuild.setModel("TELO_M5");
		SignedInApp.started();
		AddPttButtonActivity adding = Robolectric.buildActivity(AddPttButtonActivity.class).setup().get();
		Intent sure = new Intent("com.android.action.KEYCODE_SURE").putExtra("pkgname", adding.getPackageName());
		RuntimeEnvironment.getApplication().sendBroadcast(sure);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull("Telo SURE key added", keyButton(11288));
		assertTrue(adding.isFinishing());
	}
	/** With Bluetooth and location on and the permission granted, the add-button dialog scans for Bluetooth LE buttons and connects to one it finds. */
	@Test
	public void addButtonDialogScansForBleButtonsAndStoresSppButtonMode() throws Exception {
		SignedInApp.started();
		boolean before = config().getAInaPttSpp().getValue();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE,
				Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bluetooth).setEnabled(true);
		Robolectric.buildActivity(AddPttButtonActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
		// A button that the scan finds is connected to (its press then adds it).
		BluetoothDevice button = bluetooth.getRemoteDevice("00:11:22:33:44:77");
		shadowOf(button).setName("PTT Button Z7");
		for (ScanCallback scan : shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks()) {
			scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(button, null, -60, 0));
		}
		assertTrue("connect attempted", SignedInApp.idleUntil(() -> !shadowOf(button).getBluetoothGatts().isEmpty()));
		ShadowDialog.getLatestDialog().findViewById(R.id.ainaSppSwitch).performClick();
		assertEquals(!before, config().getAInaPttSpp().getValue());
	}
}
