/*
 * Reads the Android contacts provider to serve as the app's contact store. getEntries merges phone
 * and email rows into one sorted list of Contact objects, getRecord loads one contact's picture as
 * a retained handle, and getTitle picks the first device account whose name is a valid email. A
 * shared NameFormatter, created lazily by getStorage, cleans names and also acts as a gate: while
 * it can't be created, every method returns null. Provider errors are swallowed, so failures show
 * up as null results or missing entries rather than exceptions.
 */
package com.seldezo.platform.addressbook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.seldezo.client.core.Logger;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.BitmapHolder;
import com.seldezo.platform.ImageUtils;
import com.seldezo.ui.SeldezoBaseApplication;

import app.device.ObjectComparator;
import app.device.StringHelpers;
import app.cache.RefCountedHandle;
import app.session.ObjectArrayList;
import app.session.StringUtils;
import app.ptt.addressbook.Contact;
import app.ptt.addressbook.ContactStore;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * This class represents access to the system address book.
 */
public class ContactsAddressBook implements ContactStore {

	/**
	 * Shared by all instances. It stays null after a failed creation, so the next call to
	 * getStorage tries again.
	 */
	private static volatile NameFormatter storage;
	private static NameFormatter getStorage() {
		if (storage == null) {
			try {
				storage = new SimpleNameFormatter();
			}
			catch (Throwable t) {
				Logger.logError("Error creating address book storage", t);
				storage = null;
			}
		}
		return storage;
	}

	public ContactsAddressBook()
	{
	}

	@Override
	public String getTitle() {
		NameFormatter storage = getStorage();
		if (storage != null) {
			Account[] accounts = null;
			try {
				// Reading accounts may throw, for example without the needed permission; that case
				// is treated like having no accounts.
				accounts = AccountManager.get(SeldezoBaseApplication.getInstance()).getAccounts();
			}
			catch (Throwable t) {
			}

			if (accounts != null) {
				for (Account account : accounts) {
					String name = account.name;
					// Only names that pass the email check count. The first such account in the
					// returned order wins, and with none the result is null.
					if ((name != null) && StringHelpers.isValidEmail(name)) {
						return account.name;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Tries three sources in turn, each only if the previous one gave no stream: the thumbnail
	 * blob in the contact's photo directory, then the full display photo file, then a stream
	 * opened on the photo directory if the data table holds a photo row for the contact. Returns
	 * null when there is no formatter or nothing decodes.
	 */
	@Override
	public RefCountedHandle getRecord(long contactId) {
		NameFormatter storage = getStorage();
		RefCountedHandle handle = null;
		if (storage != null) {
			Context context = SeldezoBaseApplication.getInstance();
			InputStream is = null;

			// First check for a photo blob in the contact's photo row.
			Cursor cur = null;
			Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
			try {
				cur = context.getContentResolver().query(
						photoUri,
						new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
				if (cur != null) {
					if (cur.moveToFirst()) {
						byte[] data = cur.getBlob(0);
						if (data != null) {
							is = new ByteArrayInputStream(data);
						}
					}
				}
			}
			catch (Throwable e) {
			}
			// Closed outside the query's try block, so a failed read still releases the cursor.
			// cur is reset so that, if the third query throws, this cursor is not closed a second
			// time.
			if (cur != null) {
				try {
					cur.close();
					cur = null;
				}
				catch (Throwable e) {
				}
			}

			// Try to load display photo.
			if (is == null) {
				context = SeldezoBaseApplication.getInstance();
				try {
					photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
					// Opened read-only. A contact without a display photo makes this throw or
					// return null, which leaves the stream unset.
					AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(photoUri, "r");
					if (afd != null) {
						is = afd.createInputStream();
					}
				}
				catch (Throwable t) {
				}
			}

			// Get the URI to the photo associated with this contact.
			Uri uri = null;
			if (is == null) {
				try {
					cur = SeldezoBaseApplication.getInstance().getContentResolver().query(
							ContactsContract.Data.CONTENT_URI,
							null,
							ContactsContract.Data.CONTACT_ID + "=" + contactId + " AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'",
							null,
							null);
					if (cur != null) {
						if (cur.moveToFirst()) {
							uri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
						}
					}
				}
				catch (Throwable e) {
				}

				if (cur != null) {
					try {
						cur.close();
					}
					catch (Throwable e) {
					}
				}
			}
			if (uri != null) {
				// Load photo.
				try {
					is = SeldezoBaseApplication.getInstance().getContentResolver().openInputStream(uri);
				}
				catch (Throwable e) {
				}
			}

			// Load bitmap from stream.
			Bitmap bmp = null;
			// The stream is closed in finally even when decoding fails, but anything thrown by
			// decoding is not caught here and reaches the caller.
			if (is != null) {
				try {
					bmp = BitmapFactory.decodeStream(is);
				}
				finally {
					try {
						is.close();
					}
					catch (Throwable e) {
					}
				}
			}
			// The handle is retained once before it is returned, so the caller holds a reference
			// to release.
			if (bmp != null) {
				BitmapHolder holder = new BitmapHolder(bmp);
				handle = new RefCountedHandle(holder, "address book picture", 0L);
				handle.retain();
			}
		}

		// Done.
		return handle;
	}

	/**
	 * Builds the list in two passes, phone rows then email rows. The list is kept in
	 * name-comparator order so each row can either merge into an existing contact with the same
	 * cleaned name or be inserted at its place. The final sort then switches to display order.
	 * Returns null only when there is no formatter; failed queries just give a shorter or empty
	 * list.
	 */
	@Override
	public ObjectArrayList getEntries() {
		NameFormatter storage = getStorage();
		if (storage != null) {
			ButtonList entries = new ButtonList();

			// Phone contacts.
			{
				Cursor cur = null;
				try {
					// contact_id is a raw column name. The indexes below depend on this column
					// order.
					String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, "contact_id" };
					cur = SeldezoBaseApplication.getInstance().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
					if (cur != null) {
						if (cur.moveToFirst()) {
							// Column indexes in the projection.
							int phone = 1;
							int name = 0;
							int type = 2;
							int contactId = 3;
							ObjectComparator cmp = Contact.getNameComparator();
							do {
								try {
									// Filter out bogus numbers.  We expect at least 7 numeric digits in a phone number.
									String address = cur.getString(phone);
									boolean valid = false;
									if (address != null) {
										char ch;
										int count = 0;
										int len = address.length();
										// Counting stops at seven digits, and other characters are
										// ignored. For example, "+1 (555) 12-34" has eight digits
										// and is kept, while "555-123" has six and is dropped.
										for (int i = 0; (i < len) && (count < 7); ++i) {
											ch = address.charAt(i);
											if ((ch >= '0') && (ch <= '9')) {
												++count;
											}
										}
										valid = count >= 7;
									}
									if (valid) {
										// Normalize contact name.
										String name2 = cur.getString(name);
										// A row without a display name is listed under its number.
										if (ImageUtils.isEmpty(name2)) {
											name2 = address;
										}
										// cleanName returns null for text shorter than three
										// characters and strips one pair of surrounding quote
										// marks.
										name2 = storage.cleanName(name2);

										// Create and insert contact.
										long idValue = cur.getLong(contactId);
										String key = StringUtils.encode(name2);
										// The returned index serves as the insertion position. It
										// counts as a match only when it is in range and the entry
										// there compares equal to the key.
										int index = entries.binarySearch(cmp, key);
										// Rows whose cleaned names are equal merge into one
										// contact, which keeps the first row's id, even when the
										// provider rows belong to different contacts.
										if ((index >= 0) && (index < entries.size()) && (cmp.compare(entries.get(index), key) == 0)) {
											try {
												cur.getInt(type);
											}
											catch (Throwable t) {
											}
											((Contact)entries.get(index)).addAddress(address);
										}
										else {
											entries.insertAt(new Contact(key, name2, address, null, idValue), index);
										}
									}
								}
								catch (Throwable t) {
								}
							} while (cur.moveToNext());
						}
					}
				}
				catch (Throwable t) {
				}
				// Closed outside the try block, so a failure while reading rows still releases the
				// cursor.
				if (cur != null) {
					try {
						cur.close();
					}
					catch (Throwable t) {
					}
				}
			}

			// Email contacts.
			{
				Cursor cur = null;
				try {
					String[] projection = new String[] { ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA, "contact_id" };
					cur = SeldezoBaseApplication.getInstance().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, null, null, null);
					if (cur != null) {
						if (cur.moveToFirst()) {
							// Column indexes in the projection.
							int email = 1;
							int nameValue = 0;
							int contactId = 2;
							ObjectComparator cmp = Contact.getNameComparator();
							do {
								try {
									// Filter out bogus emails.
									String address = cur.getString(email);
									// Rows that fail the email check are skipped. A contact with
									// only an email is named after its address.
									if (StringUtils.isValidEmail(address)) {
										// Normalize contact name.
										String name2 = cur.getString(nameValue);
										if (ImageUtils.isEmpty(name2)) {
											name2 = address;
										}
										name2 = storage.cleanName(name2);

										// Create and insert contact.
										long idValue = cur.getLong(contactId);
										String key = StringUtils.encode(name2);
										// Both passes share one list, so this lookup relies on it
										// still being in name order. The display sort comes only
										// after this pass.
										int index = entries.binarySearch(cmp, key);
										if ((index >= 0) && (index < entries.size()) && (cmp.compare(entries.get(index), key) == 0)) {
											((Contact)entries.get(index)).addNumber(address);
										}
										else {
											entries.insertAt(new Contact(key, name2, null, address, idValue), index);
										}
									}
								}
								catch (Throwable t) {
								}
							} while (cur.moveToNext());
						}
					}
				}
				catch (Throwable t) {
				}
				if (cur != null) {
					try {
						cur.close();
					}
					catch (Throwable t) {
					}
				}
			}

			// Done.
			entries.sort(Contact.getSortComparator());
			return entries;
		}
		return null;
	}
}
