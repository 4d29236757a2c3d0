/*
 * Read-only content provider that exposes the client's contacts as a cursor over eleven fixed
 * columns. query matches "contacts" for all contacts and "contacts/<id>" for a single contact,
 * under an authority built from the application package name, and returns a ContactCursor. insert,
 * update, delete and getType change nothing and return null or 0. Each ContactCursor takes its
 * contact list from App.getClient(), registers as an application listener when built and
 * unregisters on close, and reloads the list on selected events. Column values come from the
 * contact that onMove selects.
 */
package com.seldezo.sdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.AbstractCursor;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.net.Uri;

import com.seldezo.client.core.ClientCore;
import com.seldezo.platform.App;
import com.seldezo.ui.ContactNames;
import com.seldezo.ui.ItemActions;
import com.seldezo.ui.ItemActionsHelper;
import com.seldezo.ui.SeldezoBaseApplication;

import app.events.Event;
import app.roster.ChannelWithSettings;
import app.roster.Contact;
import app.roster.User;
import app.session.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class Provider extends ContentProvider {
	public static final int DEFAULT_FLAGS = 0;
	
	/**
	 * Array order fixes the indexes used by the getInt, getString and getType switches, for
	 * example name 0, type 4, title 8 and nodisconnect 10. Reordering entries means updating every
	 * switch.
	 */
	private static final String[] COLUMNS = {
		"name",
		"fullname",
		"displayname",
		"statusmessage",
		"type",
		"status",
		"userscount",
		"userstotal",
		"title",
		"muted",
		"nodisconnect"
	};
	
	/**
	 * Built on the first query and then cached. There is no locking, so two first queries at once
	 * can each build an identical matcher, and the last assignment is kept.
	 */
	private static UriMatcher uriMatcher;
	private static String authority;
	
	/**
	 * Derives the authority from the package name and caches it. For example, package "x.y" gives
	 * "x.y.provider".
	 */
	private static String getAuthority() {
		if (authority == null)
			authority = SeldezoBaseApplication.getInstance().getPackageName() + ".provider";
		return authority;
	}
	
	/**
	 * Cursor over a list of Contact objects. A null contactId means all contacts, and a non-null
	 * one means at most one matching contact.
	 */
	private static class ContactCursor extends AbstractCursor implements ItemActions {
		private List<Contact> contacts;
		private Contact currentContact;
		private String contactId;			
		
		/**
		 * If there is no client at construction, contacts stays null and the cursor reports zero
		 * rows.
		 */
		ContactCursor() {
			SeldezoBaseApplication.addListener(this);
			ClientCore client = App.getClient();
			if (client != null)
				loadContacts();
		}
		
		ContactCursor(String contactId) {
			// A null id becomes an empty string so that loadContacts still takes the
			// single-contact branch instead of listing every contact.
			this.contactId = contactId != null ? contactId : "";
			SeldezoBaseApplication.addListener(this);
			ClientCore client = App.getClient();
			if (client != null)
				loadContacts();
		}

		/**
		 * Linear, case-insensitive lookup. For example, "DisplayName" gives 2, and an unknown or
		 * null name gives -1.
		 */
		private static int indexOfColumn(String columnName) {
			if (columnName != null) {
				for (int i = 0; i < COLUMNS.length; ++i) {
					if (StringUtils.compareIgnoreCase(columnName, COLUMNS[i]) == 0)
						return i;
				}
			}
			return -1;
		}
		
		/**
		 * In single-contact mode the list holds one entry when find succeeds. It is empty when
		 * find fails or when there is no client.
		 */
		private void loadContacts() {
			ClientCore client = App.getClient();
			if (contactId == null) {
				contacts = client != null ? client.getContacts().getAll() : null;
			} else {
				contacts = new ArrayList<Contact>();
				Contact contact = client != null ? client.getContacts().find(contactId) : null;
				if (contact != null)
					contacts.add(contact);
			}
		}
		
		/**
		 * Replaces the list with all of the client's contacts, or null without a client, then
		 * notifies observers through onChange(false).
		 */
		private void reloadContacts() {
			ClientCore client = App.getClient();
			contacts = client != null ? client.getContacts().getAll() : null;
			onChange(false);
		}

		/**
		 * Dropping the list and unregistering the listener means events arriving after close no
		 * longer reload this cursor.
		 */
		@Override
		public void close() {
			super.close();
			contacts = null;
			SeldezoBaseApplication.removeListener(this);
		}

		/**
		 * Reuses buffer.data when it is long enough and otherwise replaces it with a new array.
		 * For example, a 5-character value and a 3-slot buffer give a new 5-character array.
		 * sizeCopied ends as the value length, or 0 for a null or empty value.
		 */
		@Override
		public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
			if (buffer == null)
				return;
			buffer.sizeCopied = 0;
			String value = getString(columnIndex);
			if ((value != null) && (value.length() > 0)) {
				if ((buffer.data != null)
					&& (value.length() <= buffer.data.length)) {
					value.getChars(0, value.length(), buffer.data, 0);
				}
				else {
					buffer.data = value.toCharArray();
				}
				buffer.sizeCopied = value.length();
			}
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public int getColumnIndex(String columnName) {
			return indexOfColumn(columnName);
		}

		@Override
		public int getColumnIndexOrThrow(String columnName)
		throws IllegalArgumentException {
			int index = indexOfColumn(columnName);
			if (index < 0)
				throw new IllegalArgumentException();
			return index;
		}

		@Override
		public String getColumnName(int columnIndex) {
			if ((columnIndex >= 0) && (columnIndex < COLUMNS.length))
				return COLUMNS[columnIndex];
			return null;
		}

		@Override
		public String[] getColumnNames() {
			return COLUMNS;
		}

		@Override
		public int getCount() {
			return contacts == null ? 0 : contacts.size();
		}

		@Override
		public double getDouble(int columnIndex) {
			return 0.0;
		}

		@Override
		public float getFloat(int columnIndex) {
			return 0;
		}

		/**
		 * Columns without a case here, including the string columns, return 0, and so does any
		 * call made with no current row.
		 */
		@Override
		public int getInt(int columnIndex) {
			if (currentContact != null) {
				switch (columnIndex) {
				case 4: // type
					int type = currentContact.getType();
					// A type of 0 becomes 2 when flag bit 0x100000 is set. For example, type 0
					// with flags 0x100000 yields 2, type 0 without that bit yields 0, and a
					// nonzero type is returned unchanged.
					return type != 0 ? type :
						((currentContact.getFlags() & 0x100000) != 0 ? 2 : type);
				case 5: // status
					return currentContact.getStatus();
				case 6: // userscount
					// Counted only for ChannelWithSettings contacts with status 2. All others report 0.
					return currentContact.getStatus() == 2 && (currentContact instanceof ChannelWithSettings)
						? ((ChannelWithSettings)currentContact).getUsersCount() : 0;
				case 7: // userstotal
					int t = currentContact.getType();
					// Contacts of type 3 or 4 must be ChannelWithSettings, or the cast throws
					// ClassCastException.
					return t == 3 || t == 4 ? ((ChannelWithSettings)currentContact).getUsersTotal() : 0;
				case 9: // muted
					return currentContact.isMuted() ? 1 : 0;
				case 10: // nodisconnect
					// Contacts that are not ChannelWithSettings report 1. A channel reports 1 only when
					// isNoDisconnect is true.
					return currentContact instanceof ChannelWithSettings ? !((ChannelWithSettings)currentContact).isNoDisconnect() ? 0 : 1 : 1;
				}
			}
			return 0;
		}

		/**
		 * Delegates to getInt, so long values never leave int range.
		 */
		@Override
		public long getLong(int columnIndex) {
			return getInt(columnIndex);
		}

		@Override
		public short getShort(int columnIndex) {
			return 0;
		}

		/**
		 * Integer columns are rendered as decimal text through getInt, so muted gives "1" or "0".
		 * Other indexes, or a missing current row, give null.
		 */
		@Override
		public String getString(int columnIndex) {
			if (currentContact != null) {
				switch (columnIndex) {
				case 0: // name
					return currentContact.getName();
				case 1: // fullname
					return currentContact.getFullName();
				case 2: // displayname
					return ContactNames.getContactDisplayName(currentContact);
				case 3: // statusmessage
					return currentContact instanceof User ? ((User)currentContact).getAuthToken() : null;
				case 8: // title
					return currentContact instanceof User ? ((User)currentContact).getJobTitle() : null;
				case 4: // type
				case 5: // status
				case 6: // userscount
				case 7: // userstotal
				case 9: // muted
				case 10: // nodisconnect
					return Integer.toString(getInt(columnIndex));
				}
			}
			return null;
		}

		/**
		 * The type depends only on the column index, never on the row. Indexes outside 0 to 10
		 * report FIELD_TYPE_NULL.
		 */
		@Override
		public int getType(int columnIndex) {
			switch (columnIndex) {
			case 4: // type
			case 5: // status
			case 6: // userscount
			case 7: // userstotal
			case 9: // muted
			case 10: // nodisconnect
				return Cursor.FIELD_TYPE_INTEGER;
			case 0:	// name
			case 1:	// fullname
			case 2: // displayname
			case 3: // statusmessage
			case 8: // title
				return Cursor.FIELD_TYPE_STRING;
			}
			return Cursor.FIELD_TYPE_NULL;
		}

		@Override
		public boolean isNull(int columnIndex) {
			return false;
		}

		/**
		 * The list is read once into a local so that the bounds check and the get use the same
		 * list even if a listener replaces contacts in between. An out-of-range position clears
		 * currentContact, so the getters fall back to 0 or null.
		 */
		@Override
		public boolean onMove(int oldPosition, int newPosition) {
			List<Contact> localContacts = contacts;
			if ((newPosition >= 0) && (newPosition < localContacts.size())) {
				currentContact = localContacts.get(newPosition);
				return true;
			}
			currentContact = null;
			return false;
		}

		/**
		 * Contacts are refetched only while the cursor is open. A closed cursor goes straight to
		 * the superclass.
		 */
		@Override
		public boolean requery() {
			if (isClosed())
				return super.requery();
			ClientCore client = App.getClient();
			contacts = client != null ? client.getContacts().getAll() : null;
			return super.requery();
		}

		@Override
		public byte[] getBlob(int columnIndex) {
			return null;
		}
		
		/**
		 * Only the event type codes listed here trigger a full reload; any other event is ignored.
		 */
		@Override
		public void setData(Event event) {
			switch (event.getType2()) {
			case 0:
			case 1:
			case 2:
			case 6:
			case 7:
			case 21:
			case 22:
			case 23:
			case 72:
				reloadContacts();
				break;
			}
		}

		/**
		 * This and the following ItemActions callbacks forward to ItemActionsHelper, passing this
		 * cursor as the item.
		 */
		@Override
		public void setActive2(boolean active) {
			ItemActionsHelper.setItemFlag(this, active);
		}

		@Override
		public void setText2(String text) {
			ItemActionsHelper.setItemText(this, text);
		}
		
		@Override
		public void close2() {
			ItemActionsHelper.clickItem(this);
		}
		
		@Override
		public void onShown() {
			ItemActionsHelper.resetItem(this);
		}
		
		@Override
		public void reset() {
			ItemActionsHelper.selectItem(this);
		}
		
		/**
		 * Calls loadContacts and then reloadContacts. The second call replaces the list with all
		 * contacts and fires onChange(false).
		 */
		@Override
		public void refresh() {
			loadContacts();
			reloadContacts();
		}
	}

    /**
     * Nothing is set up here because query builds the matcher and authority on first use.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Projection, selection, selection arguments and sort order are all ignored, so every cursor
     * exposes all columns in COLUMNS order. For example, ".../contacts/abc" gives a cursor for
     * contact "abc", and an unmatched URI throws IllegalArgumentException.
     */
    @Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		UriMatcher matcher = uriMatcher;
		if (matcher == null) {
			matcher = new UriMatcher(UriMatcher.NO_MATCH);
			matcher.addURI(getAuthority(), "contacts", 1);
			// Path segment 1 is the contact id (Contact.getId, a hex digest, so "*" rather than "#").
			matcher.addURI(getAuthority(), "contacts/*", 2);
			uriMatcher = matcher;
		}
		
		switch (matcher.match(uri)) {
		case 1:
			return new ContactCursor();
		case 2:
			return new ContactCursor(uri.getPathSegments().get(1));
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

    /**
     * Writes have no effect: insert returns null, and delete and update report 0 rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
