package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.roster.ChannelWithSettings;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.Analytics;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.audio.ToneAudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import org.json.JSONObject;

import pttserver.PeerClient;

/**
 * Media and headset buttons and a Bluetooth LE button as alice signed in, talking to bob: each button is
 * added on the add-a-button screen from its own events, as Android delivers them, and then talks; the buttons' list
 * links to the page of the buttons that work, and its Remove actions remove a button. A press on a disconnected default
 * channel connects it, the next talks on it. The key router keeps
 * the client of the first app started in the test JVM, so this class holds one test.
 */
@RunWith(RobolectricTestRunner.class)
public class PttButtonsTest {
	private static final BluetoothDevice HEADSET = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");

	private static final BluetoothDevice LE_BUTTON = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
	private static BluetoothGatt leGatt;
	private static BluetoothGattCharacteristic lePtt;

	/**
	 * What a Bluetooth LE button as listed (an entry of assets/ble/buttons.json) sends: the first time, the add-button
	 * screen's scan finds it and connects, and its button service and characteristic are discovered.
	 */
	private static void leButtonSays(JSONObject listed, int state) {
		if (leGatt == null) {
			shadowOf(LE_BUTTON).setName(listed.optString("name"));
			for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
				scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(LE_BUTTON, null, -60, 0));
			}
			shadowOf(Looper.getMainLooper()).idle();
			leGatt = shadowOf(LE_BUTTON).getBluetoothGatts().get(0);
			BluetoothGattService service = new BluetoothGattService(UUID.fromString(listed.optString("buttonService")), BluetoothGattService.SERVICE_TYPE_PRIMARY);
			lePtt = new BluetoothGattCharacteristic(UUID.fromString(listed.optString("buttonCharacteristic")), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
			lePtt.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"), 0));
			service.addCharacteristic(lePtt);
			shadowOf(leGatt).addDiscoverableService(service);
			shadowOf(leGatt).allowCharacteristicNotification(lePtt);
			shadowOf(leGatt).notifyConnection(LE_BUTTON.getAddress());
			shadowOf(Looper.getMainLooper()).idle();
		}
		lePtt.setValue(new byte[] {(byte) state});
		shadowOf(leGatt).getGattCallback().onCharacteristicChanged(leGatt, lePtt);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	private static void mediaKey(int action, int keyCode) {
		long now = SystemClock.uptimeMillis();
		context().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(context(), MediaButtonReceiver.class)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, action, keyCode, 0)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the headset SDK's headset sends back over the classic headset profile (its company id is 224). */
	private static void headsetSays(Object... args) {
		Object[] event = new Object[args.length + 1];
		event[0] = "BP";
		System.arraycopy(args, 0, event, 1, args.length);
		context().sendBroadcast(new Intent(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)
				.addCategory("android.bluetooth.headset.intent.category.companyid.224")
				.putExtra(BluetoothDevice.EXTRA_DEVICE, HEADSET)
				.putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS, event));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The add-a-button screen takes the button from a press and release and closes; then the button talks: held, or
	 * from one click to the next for a toggle (media keys and the headset hook are).
	 */
	private static void addAndTalk(SignedInApp app, Runnable press, Runnable release, boolean toggle) throws InterruptedException {
		int before = AppGlobals.getPttButtons().getButtons().size();
		ActivityController<AddPttButtonActivity> adding = Robolectric.buildActivity(AddPttButtonActivity.class).setup();
		press.run();
		release.run();
		assertTrue("added", SignedInApp.idleUntil(() -> adding.get().isFinishing()));
		adding.pause().stop().destroy();
		assertEquals(before + 1, AppGlobals.getPttButtons().getButtons().size());

		press.run();
		if (toggle) release.run();
		assertTrue("talking", SignedInApp.idleUntil(() -> app.client.getAudio().getOutgoingMessage() != null));
		Thread.sleep(1000);
		if (toggle) press.run();
		release.run();
		assertTrue("ended", SignedInApp.idleUntil(() -> app.client.getAudio().getOutgoingMessage() == null));
	}

	/** The list's row of the button, or of the link with none. */
	private static int row(ListView rows, com.seldezo.client.core.Contact button) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			Object item = rows.getAdapter().getItem(i);
			if (button == null ? item instanceof LinkItem
					: item instanceof ButtonListAdapter.PttButtonItem && button.getId().equals(((ButtonListAdapter.PttButtonItem) item).getButton().getId())) {
				return i;
			}
		}
		throw new AssertionError("no row of " + button);
	}

	@Test
	public void mediaKeyHeadsetHookAndHeadsetSdkAreAddedAndTalk() throws Exception {
		ToneAudio.microphone(true);
		// The headset SDK's headset is connected over the classic headset profile when the app starts.
		BluetoothHeadset profile = Shadow.newInstanceOf(BluetoothHeadset.class);
		shadowOf(profile).addConnectedDevice(HEADSET);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, profile);
		SignedInApp.started();
		// The headset answers the SDK's start, is switched to SDK mode and reports that mode.
		headsetSays("ENDINIT");
		headsetSays("MODE", 2);
		headsetSays("APPKEY", "sdk");
		headsetSays("ENDSTATE");
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			app.client.setSelectedContact(app.online(bob, "bob"), null, null);
			assertTrue("headset SDK connected", Analytics.getClientService().isConnected());

			addAndTalk(app, () -> mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE),
					() -> mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), true);
			addAndTalk(app, () -> mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK),
					() -> mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK), true);
			addAndTalk(app, () -> headsetSays("PTT", "p"), () -> headsetSays("PTT", "r"), false);
			// With location on and granted, the add-button screen scans for Bluetooth LE buttons; the one found talks from the main screen.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			Settings.Secure.putInt(context().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
			JSONObject listed = new JSONObject(new String(context().getAssets().open("ble/buttons.json").readAllBytes(), StandardCharsets.UTF_8))
					.getJSONArray("bluetoothle").getJSONObject(0);
			addAndTalk(app, () -> leButtonSays(listed, 1), () -> leButtonSays(listed, 0), false);
			// The LE button's link drops: the app reconnects it through its own client, opening no other one.
			shadowOf(leGatt).notifyDisconnection(LE_BUTTON.getAddress());
			assertTrue("reconnected", SignedInApp.idleUntil(() -> shadowOf(leGatt).isConnected()));
			assertEquals(1, shadowOf(LE_BUTTON).getBluetoothGatts().size());

			// ops, on its talk page, made the default contact and disconnected from its menu: a press of the headset's
			// button connects it (the server lists alice on it again), the next talks on it (bob, on ops, hears it from ops).
			bob.ask("{\"command\":\"channel_connect\",\"name\":\"ops\"}");
			ChannelWithSettings ops = app.client.getContacts().findChannel("ops");
			assertTrue(SignedInApp.idleUntil(ops::isConnected));
			main.openContact(ops, null, null, DetailsView.ContactMenuMode.NORMAL);
			assertTrue("ops' talk page", SignedInApp.idleUntil(() -> main.findViewById(R.id.details_button_disconnect).isShown()));
			main.onContactMenuItem(ops, R.id.menu_set_default_contact, null, null);
			main.onContactMenuItem(ops, R.id.menu_disconnect_channel, null, null);
			assertTrue("disconnected", SignedInApp.idleUntil(() -> ops.getStatus() == 0 && !ContactActionsTest.call(() -> ContactActionsTest.connected(bob, "alice"))));
			headsetSays("PTT", "p");
			headsetSays("PTT", "r");
			assertTrue("connected", SignedInApp.idleUntil(() -> ops.isConnected() && ContactActionsTest.call(() -> ContactActionsTest.connected(bob, "alice"))));
			headsetSays("PTT", "p");
			assertTrue("talking", SignedInApp.idleUntil(() -> app.client.getAudio().getOutgoingMessage() != null));
			while (!"ops".equals(bob.from)) {
				SignedInApp.pushed(bob, "message");
			}
			Thread.sleep(1000);
			headsetSays("PTT", "r");
			assertTrue("ended", SignedInApp.idleUntil(() -> app.client.getAudio().getOutgoingMessage() == null));

			// The buttons' list: its last row views the page of the buttons that work with the app.
			PttButtonsActivity buttons = Robolectric.buildActivity(PttButtonsActivity.class).setup().get();
			ListView rows = buttons.findViewById(R.id.pttButtonsList);
			int link = row(rows, null);
			rows.performItemClick(rows.getAdapter().getView(link, null, rows), link, link);
			Intent page = shadowOf(buttons).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertTrue(page.getDataString(), page.getDataString().contains("getandroidbutton"));
			// Bluetooth goes off and on while the LE button is away: the client then opened for it waits across the scan
			// rounds (10 s each, 5 s apart), so the button found by the next round connects through it, and no other
			// client is opened.
			for (int state : new int[] {BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_ON}) {
				context().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
				shadowOf(Looper.getMainLooper()).idle();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
			for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
				scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(LE_BUTTON, null, -60, 0));
			}
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(2, shadowOf(LE_BUTTON).getBluetoothGatts().size());
			leGatt = shadowOf(LE_BUTTON).getBluetoothGatts().get(1);
			shadowOf(leGatt).notifyConnection(LE_BUTTON.getAddress());
			shadowOf(Looper.getMainLooper()).idle();
			// A long press on the LE button offers Remove button, which removes it and lets the button go.
			com.seldezo.client.core.Contact le = AppGlobals.getPttButtons().getKnownDevices().get(0);
			rows.getOnItemLongClickListener().onItemLongClick(rows, null, row(rows, le), row(rows, le));
			ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			int remove = menu.getAdapter().getCount() - 1;
			menu.performItemClick(menu.getAdapter().getView(remove, null, menu), remove, remove);
			assertNull(AppGlobals.getPttButtons().getButtonById(le.getId()));
			assertFalse("disconnected", shadowOf(leGatt).isConnected());
			// The configure screen's Remove removes the button it shows.
			com.seldezo.client.core.Contact key = AppGlobals.getPttButtons().getButtons().stream().filter(b -> b.isAvailableNow()).findFirst().get();
			rows.performItemClick(null, row(rows, key), row(rows, key));
			Robolectric.buildActivity(PttButtonConfigureActivity.class, shadowOf(buttons).getNextStartedActivity()).setup().get()
					.findViewById(R.id.buttonDelete).performClick();
			assertNull(AppGlobals.getPttButtons().getButtonById(key.getId()));
		} finally {
			app.stop();
		}
	}
}
