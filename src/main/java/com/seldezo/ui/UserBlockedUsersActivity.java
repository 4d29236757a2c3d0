/*
 * Screen listing the user's blocked contacts, built on the shared user list activity. loadItems
 * resolves the client's blocked ids into users, turns them into contact rows and sorts them;
 * events 75 and 96 reload the list. The item menu can unblock the chosen contact in the
 * background, and a tap opens that contact's profile. The screen has no filter, reads nothing from
 * its intent and sends no analytics event.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.LogKt;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.platform.AppGlobals;

import app.roster.Contact;
import app.roster.User;
import app.session.Counter;
import app.events.Event;
import app.text2.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserBlockedUsersActivity extends UserListActivity {
	public final static int DEFAULT_FLAGS = 0;

	@Override
	protected String getTitleText(Strings strings) {
		return strings.getString("blocked_contacts");
	}

	@Override
	protected String getEmptyText(Strings strings) {
		return strings.getString("blocked_contacts_empty");
	}

	@Override
	protected String getFilter() {
		return null;
	}

	@Override
	protected void readIntent(Intent intent, Bundle savedInstanceState) {
	}

	@Override
	public void showItemMenu(int position) {
		// The menu appears only when the list, its adapter, an in-range position and a ContactRow
		// holding a contact all exist; otherwise the method returns quietly.
		ListViewEx listView = getListView();
		if (listView == null) {
			return;
		}
		ItemListAdapter adapter = ListViews.getBaseAdapter(listView);
		if (adapter == null || position < 0 || position >= adapter.getCount()) {
			return;
		}
		onDialogDismissed();

		Object item = adapter.getItem(position);
		if (!(item instanceof ContactRow)) {
			return;
		}
		final Contact contact = ((ContactRow)item).contact;
		if (contact == null) {
			return;
		}

		// The menu holds a single entry, so any position other than 0 falls outside items and is
		// ignored by every callback below.
		final ArrayList<Counter> items = new ArrayList<>();
		items.add(new Counter(R.id.menu_unblock_user));

		currentDialog2 = new MenuDialog(true, true) {
			@Override
			public void onItemSelected(View view, int position) {
				if (position >= 0 && position < items.size()) {
					int id = items.get(position).getValue();
					if (id == R.id.menu_unblock_user) {
						UserListActivity activity = UserBlockedUsersActivity.this;
						String name = contact.getName();
						// The contact's name is read when the entry is chosen, and the unblock
						// call runs through the client's runAsync; when signed out, choosing it
						// does nothing.
						if (activity.client.isSignedIn()) {
							ClientCore clientCore = activity.client;
							clientCore.runAsync(() -> clientCore.unblockUser(name));
						}
					}
					else if (id == R.id.menu_unblock_all_users) {
						// No action is taken for this item.
					}
				}
			}
			@Override
			public int getItemCount() {
				return items.size();
			}

			@Override
			public boolean isItemEnabled(int position) {
				if (position >= 0 && position < items.size()) {
					// Entries are enabled only while the client reports online, so offline the
					// unblock entry is drawn disabled and bindItem greys its icon.
					if (SeldezoClientHelper.getClient().isOnline()) {
						return true;
					}
				}
				return false;
			}

			@Override
			public void bindItem(View viewItem, int position) {
				Strings strings = AppGlobals.getNetworkFactory();
				ImageView infoIcon = viewItem.findViewById(R.id.info_icon);
				TextView nameText = viewItem.findViewById(R.id.name_text);

				String iconKey = null;
				String labelValue = null;
				// An out-of-range position leaves both label and icon key null, so the text is
				// cleared and the icon hidden.
				if (position < 0 || position >= items.size()) {
				}
				else {
					int id = items.get(position).getValue();
					if (id == R.id.menu_unblock_user) {
						iconKey = "ic_unblock_user";
						labelValue = strings.getString("unblock");
					}
					else if (id == R.id.menu_unblock_all_users) {
						iconKey = "ic_unblock_user";
						labelValue = strings.getString("unblock_all");
					}
				}

				nameText.setText(labelValue);
				infoIcon.setVisibility(iconKey != null ? View.VISIBLE : View.GONE);
				IconHelper.setIcon(infoIcon, iconKey);

				boolean enabled = isItemEnabled(position);
				infoIcon.setEnabled(enabled);
				viewItem.setEnabled(enabled);
			}

			@Override
			public void onDismissed() {
				// Dismissal hands the dialog back to the activity through releaseDialog.
				UserBlockedUsersActivity.this.releaseDialog(getDialog());
			}
		}.showMenu(this, contact.getName(), R.layout.menu_check);
	}

	@Override
	protected String getScreenPath() {
		return "/BlockedContacts";
	}

	@Override
	protected String getAnalyticsEvent() {
		return null;
	}

	@Override
	protected List<ItemListAdapter.ListItem> loadItems(String filter, boolean accessibilityMode, boolean landscape, boolean darkTheme) {
		ArrayList<ItemListAdapter.ListItem> items = new ArrayList<ItemListAdapter.ListItem>();

		// The client's contacts resolve blocked ids into User objects; the cast assumes
		// getContactsFor returns an ArrayList.
		List<String> blockedContacts = client.getContacts().getBlockedIds();
		ArrayList<User> list = (ArrayList<User>)client.getContacts().getContactsFor(blockedContacts, null, 0);
		if(!list.isEmpty()) {
			boolean lightTheme = isLightTheme();
			for(User users : list) {
				// Every row is built in the blocked-contacts view mode, with the light-theme flag
				// read once before the loop.
				items.add(ContactRow.createContactItem(users, ContactRow.ContactViewMode.USER_BLOCKED_CONTACTS, true, lightTheme));
			}
			// Rows are ordered by the comparator returned from ContactRow.hasUnread.
			Collections.sort(items, ContactRow.hasUnread());
		}
		else {
			// With no blocked users, an empty item list is returned and the case is only logged.
			LogKt.logVerbose("No blocked contacts");
		}

		return items;
	}

	@Override
	public void onSpecialEvent(Event e) {
		switch (e.getType2()) {
			// Only events 75 and 96 reload the list; all other event types are ignored.
			case 75:
			case 96:
				reloadItems();
				break;
		}
	}

	@Override
	protected void onItemClicked(View view, final ContactRow item, Contact contact, final String name) {
		// The base class has already checked that the row holds a contact with a non-null name;
		// the profile opens with 0 as its last argument.
		MainActivity.openProfile(this, name, 0);
	}
}
