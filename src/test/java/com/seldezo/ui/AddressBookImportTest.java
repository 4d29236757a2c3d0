package com.seldezo.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lanrinex.pocid.shared.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Importing from the address book: the import screen reads the device's contacts (phones and emails) and lists
 * them to invite or add.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressBookImportTest {
	/** The device's contacts provider, holding one phone row and one email row. */
	public static class DeviceContacts extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[] {"_id"});
			if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
				c.addRow(new Object[] {"Dave Driver", "+1 555 123 4567", 2, 7L});
			} else if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
				c.addRow(new Object[] {"Erin Office", "erin@example.com", 8L});
			}
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	static void texts(android.view.View view, StringBuilder out) {
		if (view instanceof android.widget.TextView) {
			out.append(((android.widget.TextView) view).getText()).append('\n');
		} else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				texts(((android.view.ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	@Test
	public void importScreenListsTheAddressBook() throws Exception {
		SignedInApp.started();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY);
		ImportUsersActivity screen = Robolectric.buildActivity(ImportUsersActivity.class,
				ImportUsersActivity.Companion.createIntent(RuntimeEnvironment.getApplication(), false, false, null)).setup().get();
		ListViewEx list = screen.findViewById(ViewIds.listImportAll);
		SignedInApp.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts(list.getAdapter().getView(i, null, list), shown);
		}
		// An email contact is offered for an invite; a phone-only one only where an SMS app can send it (none here).
		assertTrue(shown.toString(), shown.indexOf("Erin Office\nerin@example.com") >= 0);
		assertTrue(shown.toString(), shown.indexOf("Dave Driver") < 0);
	}
}
