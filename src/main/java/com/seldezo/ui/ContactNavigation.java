/*
 * Static helpers for stepping between contacts and for refreshing contact, invitation and recents
 * lists. The navigation methods read the adhoc entries from recents, sorted with
 * ChatItemComparator. They resolve each adhoc conversation, or each chat item's target, against
 * the client's contact list. The invitation helpers update an invitation row among the first two
 * adapter items, using channel invites or pending contact requests, and rebind it if it is on
 * screen. The show methods reuse or create an ItemListAdapter, note the current selection and post
 * a refresh task to the dispatcher's background queue; with no client, each entry point returns
 * null, false or nothing.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.drew.lang.annotations.NotNull;
import com.drew.lang.annotations.Nullable;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.PendingItemQueue;
import com.seldezo.client.core.packet.ContactRequest;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.StringUtils;
import com.seldezo.ui.dispatch.Dispatcher;
import com.seldezo.ui.dispatch.GuardedDispatcher;

import app.chat.item.ChatItem;
import app.chat.item.ChatItemComparator;
import app.roster.AdhocConversation;
import app.roster.ChannelWithSettings;
import app.roster.ChannelInvite;
import app.roster.Contact;
import app.roster.ContactList;
import app.roster.User;
import app.session.BooleanHolder;
import contact.Timestamped;
import settings.SettingsCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ContactNavigation {

	// Returns the first contact of the sorted list, either the entry itself or the target of a chat item.
	public static Contact findFirstContact() {
		List<Timestamped> list = loadSortedContacts();
		for (Timestamped ss : list) {
			if (ss instanceof Contact)
				return (Contact) ss;
			if (ss instanceof ChatItem) {
				Contact c = ((ChatItem) ss).getTarget();
				if (c != null)
					return c;
			}
		}
		// Reached when the list is empty, which includes the no-client case, or when no entry is a
		// Contact or a chat item with a non-null target.
		return null;
	}

	// Returns the contact that follows the given one in the sorted list.
	public static Contact nextContact(Contact current) {
		return findContact(current, 1);
	}

	// Returns the contact that precedes the given one in the sorted list.
	public static Contact previousContact(Contact current) {
		return findContact(current, -1);
	}

	// Steps delta places from the current contact's position, wrapping around, and returns the
	// first entry that resolves to a contact in the client's list. If none resolves within
	// list.size() steps, it returns null.
	private static Contact findContact(Contact current, int delta) {
		List<Timestamped> list = loadSortedContacts();
		if (list.isEmpty())
			return null;

		// Stays -1 when current is null or is not found; the check at the top of the loop stops
		// the scan at the first matching index.
		int currentIndex = -1;
		if (current != null) {
			for (int i = 0; i < list.size(); i++) {
				if (currentIndex != -1)
					break;
				Object ss = list.get(i);
				if (ss instanceof Contact && current.isSameContact((Contact) ss) || ss instanceof ChatItem
						&& current.isSameContact(((ChatItem) ss).getTarget()))
					currentIndex = i;
			}
		}
		// With no starting point the step is forced forward, so -1 + 1 starts the search at index
		// 0 whichever direction was asked for.
		if (currentIndex == -1)
			delta = 1;
		// The do-while body runs list.size() times; for example, a list of 3 gives three tries.
		int i = list.size();
		// Wraps around; only the first ten entries are cycled through.
		do {
			// Example with 3 entries: forward from index 2 gives 3, which wraps to 0, and backward
			// from index 0 gives -1, which becomes 2. With 15 entries, forward from index 9 gives
			// 10, which wraps to 0.
			currentIndex += delta;
			if (currentIndex < 0)
				currentIndex = list.size() - 1;
			else if (currentIndex >= list.size() || currentIndex >= 10)
				currentIndex = 0;
			Object ss = list.get(currentIndex);
			Contact contact = null;
			Contact c = null;
			boolean hasTarget = true;
			// An adhoc conversation is used as it is and a chat item by its target. Any other
			// entry, including a Contact that is not an AdhocConversation, leaves hasTarget false
			// and is skipped.
			if (ss instanceof AdhocConversation)
				c = (Contact) ss;
			else {
				ChatItem chatItem = ss instanceof ChatItem ? (ChatItem) ss : null;
				if (chatItem != null)
					c = chatItem.getTarget();
				else
					hasTarget = false;
			}
			if (hasTarget) {
				// Each candidate is looked up again in the client's contact list, and only a
				// non-null result ends the search.
				ClientCore core = AppGlobals.getClient();
				if (core != null)
					contact = core.getContactList().getContact(c);
			}
			if (contact != null)
				return contact;
		}
		while (--i > 0);
		return null;
	}

	@NotNull
	private static List<Timestamped> loadSortedContacts() {
		// Gives a new empty list when there is no client. Otherwise the adhoc list fetched with
		// the admin flag is sorted in place with ChatItemComparator.
		ClientCore core = AppGlobals.getClient();
		if (core == null) {
			return new ArrayList<>();
		}
		boolean isAdmin = core.isAdmin();
		ArrayList list = core.getRecents().getAdhocs(isAdmin);
		Collections.sort(list, ChatItemComparator.getInstance());
		return list;
	}

	// Works from channel invites; playFromList describes the return value.
	public static boolean playFirstFromList(ListViewEx listView, boolean isAtomic, BooleanHolder isChannel) {
		return playFromList(listView, true, isAtomic, isChannel);
	}

	// Works from pending contact requests; playFromList describes the return value.
	public static boolean playLastFromList(ListViewEx listView, boolean isAtomic, BooleanHolder isChannel) {
		return playFromList(listView, false, isAtomic, isChannel);
	}

	public static void showFromList(@Nullable Dispatcher uiRunner, ListViewEx listView, TextView emptyLabel, boolean isAllHidden, boolean isBold,
			boolean showFilter, @Nullable ContactEventListener eventListener, String filter, boolean reloadList) {
		showFromListInternal(uiRunner, listView, emptyLabel, true, isAllHidden, isBold, showFilter, eventListener, filter,
				reloadList, true);
	}

	public static void showMessagesFromList(@Nullable Dispatcher uiRunner, ListViewEx listView, TextView emptyLabel, boolean isAllHidden, boolean isBold,
			boolean showFilter, @Nullable ContactEventListener eventListener, String filter, boolean reloadList) {
		showFromListInternal(uiRunner, listView, emptyLabel, false, isAllHidden, isBold, showFilter, eventListener, filter,
				reloadList, true);
	}

	// Returns false when the list, its adapter or the client is missing, or when there is
	// something to show but no invitation row. When the setting is off or nothing is pending, it
	// returns whether the list has no invitation row. Otherwise it updates the row and returns
	// true. fromStart picks channel invites over contact requests.
	private static boolean playFromList(ListViewEx listView, boolean fromStart, boolean pushToTalk, BooleanHolder isChannel) {
		if (listView == null)
			return false;
		ItemListAdapter b = ListViews.getBaseAdapter(listView);
		if (b == null)
			return false;

		ClientCore client = AppGlobals.getClient();
		if (client == null)
			return false;
		Pair<Integer, InvitationItem> invitationItemPair = null;
		List<ItemListAdapter.ListItem> items = b.getItems();
		if (items != null) {
			// Only the first two adapter items are searched, so an invitation row further down is
			// not found.
			int COUNT = 2;
			for (int i = 0; i < COUNT && i < items.size(); i++) {
				ItemListAdapter.ListItem item = items.get(i);
				if (item instanceof InvitationItem) {
					invitationItemPair = Pair.create(i, (InvitationItem) item);
					break;
				}
			}
		}
		// Position -1 and a null item both mean there is no invitation row.
		int invitationPosition = invitationItemPair == null || invitationItemPair.first == null ? -1 : invitationItemPair.first;
		InvitationItem invitationItem = invitationPosition < 0 ? null : invitationItemPair.second;
		if (fromStart) {
			boolean isAdmin = (boolean) AppGlobals.getConfig().getShowChannelInvites().getValue();
			if (!isAdmin)
				return invitationItem == null;
			ChannelInvite invite = client.getContactList().getChannelInvite();
			int totalInvites = client.getContactList().getChannelInviteCount();
			// Nothing to show means no current invite and a count of at most one; the result is
			// then true only if there is no row to update.
			if (invite == null && totalInvites <= 1)
				return invitationItem == null;
			if (invitationItem == null)
				return false;
			// changed records whether the row had an entry before setEntry replaces it. bindView's
			// second argument is true when changed and invite == null are both true or both false.
			boolean changed = (invitationItem.getEntry() != null);
			invitationItem.setEntry(invite, pushToTalk, true);
			// With no single invite but a count above one, the row becomes a placeholder channel
			// that carries the count, for example counter 3 for three invites.
			if (invite == null) {
				ChannelWithSettings p = new ChannelWithSettings(null);
				invitationItem.reset();
				invitationItem.clear();
				invitationItem.contact = p;
				invitationItem.counter = totalInvites;
			}
			int firstVis = listView.getFirstVisiblePosition();
			// The child index adds header views and subtracts the first visible position: row 1
			// with one header and first visible 0 is child 2. getChildAt returns null for a row
			// below the screen, and then nothing is bound.
			if (firstVis <= invitationPosition) {
				View v = listView.getChildAt(invitationPosition + listView.getHeaderViewsCount() - firstVis);
				if (v != null) {
					isChannel.setEnabled(true);
					invitationItem.bindView(v, changed == (invite == null));
				}
			}
			return true;
		}
		SettingsCatalog config = AppGlobals.getConfig();
		// The contact-request branch needs both the address-book and the contact-requests settings
		// on. It otherwise mirrors the channel branch, using the pending request queue and a
		// placeholder User.
		boolean isAdmin = (boolean) config.getShowAddressBook().getValue()
				&& (boolean) config.getShowContactRequests().getValue();
		if (!isAdmin)
			return invitationItem == null;
		PendingItemQueue q = client.getPendingRequests();
		ContactRequest invite = q.getContact();
		int totalInvites = q.getContactCount();
		if (invite == null && totalInvites <= 1)
			return invitationItem == null;
		if (invitationItem == null)
			return false;
		boolean changed = invitationItem.getEntry() != null;
		invitationItem.setEntry(invite, pushToTalk, true);
		if (invite == null) {
			User p = new User(null, null, 0);
			invitationItem.reset();
			invitationItem.clear();
			invitationItem.contact = p;
			invitationItem.counter = totalInvites;
		}
		int firstVis = listView.getFirstVisiblePosition();
		if (firstVis <= invitationPosition) {
			View v = listView.getChildAt(invitationPosition + listView.getHeaderViewsCount() - firstVis);
			if (v != null) {
				isChannel.setEnabled(true);
				invitationItem.bindView(v, changed == (invite == null));
			}
		}
		return true;
	}

	// uiRunner must not be null, because postToBk is called on it. The filter is upper-cased, or
	// null when empty. The adapter is reused unless there is none or reloadList is set. When it is
	// reused, the contact at the selected position is noted, but only while the list has focus;
	// otherwise position -1 is looked up.
	private static void showFromListInternal(@NotNull Dispatcher uiRunner, ListViewEx listView, TextView emptyLabel,
			boolean contacts, boolean isAllHidden, boolean isBold, boolean showFilter, @Nullable ContactEventListener eventListener,
			String filter, boolean reloadList, boolean contactsPageEnabled) {
		if (listView == null)
			return;
		ClientCore core = AppGlobals.getClient();
		if (core == null)
			return;
		ContactList contactList = core.getContactList();
		String filterString = StringUtils.isEmpty(filter) ? null : StringUtils.toUpperChars(filter);
		boolean isAdmin = core.isCurrentUserAdmin();
		ItemListAdapter b = ListViews.getBaseAdapter(listView);
		boolean createNew = b == null || reloadList;
		Contact currentContact = null;
		if (createNew) {
			b = new ItemListAdapter();
		} else {
			currentContact = ListViews.getContactAt(listView, listView.hasFocus() ? listView.getSelectedItemPosition() : -1);
		}

		FavoritesRefreshTask favoritesRefreshTask = new FavoritesRefreshTask(showFilter, isAdmin, filterString, contacts,
				core, isAllHidden, eventListener, contactList, uiRunner, isBold, currentContact, contactsPageEnabled, b,
				listView, emptyLabel, reloadList, createNew);
		// The task runs on the dispatcher's background queue, not here, and gets the new or reused
		// adapter together with createNew.
		uiRunner.postToBk(favoritesRefreshTask);

	}

	// Same flow for the recents list. uiRunner must be a GuardedDispatcher because it is cast
	// before postToBk. The current item is read only when the selected position lies in
	// 0..getCount()-1, and that item must be a RecentItemView for the cast.
	public static void showMessages(@NotNull Dispatcher uiRunner, ListViewEx listView, TextView emptyLabel, boolean isAdmin,
			boolean isAllHidden, boolean isBold, @Nullable ContactEventListener eventListener, boolean reloadList) {
		if (listView == null) {
			return;
		}

		ClientCore core = AppGlobals.getClient();
		if (core == null) {
			return;
		}

		boolean createNew;
		ItemListAdapter adapter = ListViews.getBaseAdapter(listView);
		RecentItemView currentItem;
		if (adapter == null || reloadList) {
			createNew = true;
			currentItem = null;
			adapter = new ItemListAdapter();
		} else {
			createNew = false;

			int selection = listView.getSelectedItemPosition();
			if (selection >= 0 && selection < adapter.getCount()) {
				currentItem = (RecentItemView) adapter.getItem(selection);
			} else {
				currentItem = null;
			}
		}

		ContactListBuilder refreshRecentsTask = new ContactListBuilder(core, uiRunner, isAdmin, isAllHidden, currentItem, isBold,
				eventListener, adapter, listView, emptyLabel, reloadList, createNew);
		((GuardedDispatcher) uiRunner).postToBk(refreshRecentsTask);
	}

}
