package com.seldezo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import com.seldezo.ui.SignedInApp;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabHost;

import java.time.Duration;

import com.lanrinex.pocid.R;
import com.seldezo.platform.AppGlobals;

import app.roster.ContactList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The SDK side: other apps read the contacts through com.lanrinex.pocid.provider and pick one in the picker. */
@RunWith(RobolectricTestRunner.class)
public class SdkContactsTest {
	/** The channel as the roster lists it when the server sends it. */
	private static void listChannel(String name) {
		ContactList contacts = AppGlobals.getClient().getContacts();
		contacts.addContact(contacts.createContact(name, 1));
	}

	/** The list of contacts with their columns, and one contact by its id (contacts/ID). */
	@Test
	public void providerListsContactsWithTheirColumns() throws Exception {
		SignedInApp.started();
		listChannel("12 Fire");
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
				.query(Uri.parse("content://com.lanrinex.pocid.provider/contacts"), null, null, null, null);
		int name = cursor.getColumnIndexOrThrow("name");
		while (cursor.moveToNext() && !"12 Fire".equals(cursor.getString(name))) { }
		assertEquals("12 Fire", cursor.getString(name));
		assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("type")));
		cursor.close();

		String id = AppGlobals.getClient().getContacts().findChannel("12 Fire").getId();
		cursor = RuntimeEnvironment.getApplication().getContentResolver()
				.query(Uri.parse("content://com.lanrinex.pocid.provider/contacts/" + id), null, null, null, null);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("12 Fire", cursor.getString(name));
		cursor.close();
	}

	/** An SDK app asks for the users and channels tabs: its tab host switches the pages, and the channels page returns the tapped channel. */
	@Test
	public void pickerShowsUsersAndChannelsTabsAndReturnsTheTappedChannel() throws Exception {
		SignedInApp.started();
		listChannel("07 Base");
		Intent pick = new Intent(Intent.ACTION_PICK).putExtra("TABS", "users,channels");
		com.seldezo.sdk.Activity picker = Robolectric.buildActivity(com.seldezo.sdk.Activity.class, pick).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(2, picker.pager.getAdapter().getCount());
		// The channels tab, as a tap on its indicator selects it (Robolectric's TabHost keeps no indicator views).
		((TabHost) picker.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, picker.pager.getCurrentItem());
		// The main screen's round add button, which the picker gives no icon or action, isn't shown.
		assertFalse(picker.tabs.get(1).getContent().findViewById(R.id.fab).isShown());
		ListView list = picker.tabs.get(1).getListView();
		assertTrue("the channels are listed", SignedInApp.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("07 Base", shadowOf(picker).getResultIntent().getStringExtra("CONTACT_NAME"));
		assertEquals("CHANNELS", shadowOf(picker).getResultIntent().getStringExtra("TAB"));
		assertTrue(picker.isFinishing());
	}

	/** Another app opens the SDK's screens (they are exported); the microphone screen's Open settings opens the app's settings. */
	@Test
	public void microphoneScreenOpensTheAppSettings() throws Exception {
		SignedInApp.started();
		Context context = RuntimeEnvironment.getApplication();
		for (Class<?> screen : new Class<?>[] {com.seldezo.sdk.Activity.class, PermissionsActivity.class}) {
			assertTrue(screen.getName(), context.getPackageManager().getActivityInfo(new ComponentName(context, screen), 0).exported);
		}
		Intent open = new Intent().setClassName(context.getPackageName(), PermissionsActivity.class.getName())
				.putExtra("PERMISSION_MICROPHONE", true).putExtra("PERMISSION_DIALOG", true);
		PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class, open).setup().get();
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertNotNull("settings opened", settings);
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
	}
}
