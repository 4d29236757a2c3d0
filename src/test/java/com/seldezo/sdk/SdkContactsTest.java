package com.seldezo.sdk;

import static org.junit.Assert.assertEquals;
import com.seldezo.ui.SignedInApp;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;

import com.lanrinex.pocid.R;
import com.seldezo.platform.AppGlobals;

import app.roster.ContactList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK side (J46): other apps read the contacts through com.lanrinex.pocid.provider and pick one in the picker. */
@RunWith(RobolectricTestRunner.class)
public class SdkContactsTest {
	/** The channel as the roster lists it when the server sends it. */
	private static void listChannel(String name) {
		ContactList contacts = AppGlobals.getClient().getContacts();
		contacts.addContact(contacts.createContact(name, 1));
	}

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
	}

	@Test
	public void pickerReturnsTheTappedChannel() throws Exception {
		SignedInApp.started();
		listChannel("07 Base");
		Intent pick = new Intent(Intent.ACTION_PICK).putExtra("TABS", "channels");
		com.seldezo.sdk.Activity picker = Robolectric.buildActivity(com.seldezo.sdk.Activity.class, pick).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ListView list = picker.findViewById(R.id.contacts_list);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("07 Base", shadowOf(picker).getResultIntent().getStringExtra("CONTACT_NAME"));
		assertTrue(picker.isFinishing());
	}
}
