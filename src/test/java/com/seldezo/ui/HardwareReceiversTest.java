package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;


import com.seldezo.platform.AppGlobals;

import app.roster.ContactList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Hardware keys that reach the app as broadcasts: vendor PTT and SOS, the channel knob, media and headset buttons, Bluetooth pairing and headset audio. */
@RunWith(RobolectricTestRunner.class)
public class HardwareReceiversTest {
	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	private static boolean logged(String text) {
		for (String line : AppGlobals.getCoreSettings().getEntries(0).getLogs()) {
			if (line.contains(text)) return true;
		}
		return false;
	}

	/** The add-a-button screen waits for a key; the broadcast's key reaches it and closes it. */
	private static void assertBroadcastDetectedAsButton(Intent broadcast) throws Exception {
		SignedInApp.started();
		AddPttButtonActivity adding = Robolectric.buildActivity(AddPttButtonActivity.class).setup().get();
		context().sendBroadcast(broadcast);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("button detected", adding.isFinishing());
	}

	@Test
	public void vendorPttBroadcastIsDetectedAsButton() throws Exception {
		assertBroadcastDetectedAsButton(new Intent("com.seldezo.ptt.down"));
	}

	@Test
	public void channelKnobSelectsTheNumberedChannel() throws Exception {
		SignedInApp.started();
		ContactList contacts = AppGlobals.getClient().getContacts();
		contacts.addContact(contacts.createContact("07 Base", 1));
		contacts.addContact(contacts.createContact("12 Fire", 1));
		// "112 Rescue" sorts before "12 Fire" and holds "12" inside its name: the knob's 12 still picks channel 12.
		contacts.addContact(contacts.createContact("112 Rescue", 1));
		context().sendBroadcast(new Intent("com.seldezo.intent.setChannel").putExtra("frequencyNum", 12));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("12 Fire", AppGlobals.getClient().getWorkQueue().getContact().getName());
		context().sendBroadcast(new Intent("com.seldezo.intent.channelUp"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("07 Base", AppGlobals.getClient().getWorkQueue().getContact().getName());
	}

	@Test
	public void mediaButtonIsDetectedAsButton() throws Exception {
		long now = SystemClock.uptimeMillis();
		assertBroadcastDetectedAsButton(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(context(), MediaButtonReceiver.class)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0)));
	}

	@Test
	public void headsetVendorTalkEventIsDetectedAsButton() throws Exception {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		assertBroadcastDetectedAsButton(new Intent(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)
				.addCategory("android.bluetooth.headset.intent.category.companyid.85")
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS, new Object[] { "TALK", 1 }));
	}

	@Test
	public void bondedDeviceAndHeadsetAudioReachTheApp() throws Exception {
		SignedInApp.started();
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		context().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).setClass(context(), BluetoothReceiver.class)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
		context().sendBroadcast(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED).putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_CONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logged("(Bluetooth/BLE) Bond state changed: bonded 00:11:22:33:44:55"));
		assertTrue(logged("(BUTTONS) Looking for a known BLE button to auto add"));
		assertTrue(logged("(AUDIO) SCO connected"));
	}
}
