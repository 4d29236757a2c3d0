/*
 * Builds the recent-items list from the client's ad hoc conversations and chat items, sorts it,
 * and posts the result to the UI through the dispatcher. run wraps each accepted item in a
 * RecentItemView and remembers the first view that matches selectedContact. After sorting it finds
 * that view's position and hands the list, adapter, list view, empty text, flags and position to
 * an EmptyAwareListUpdater. If the dispatcher stops being active, run returns without posting
 * anything.
 */
package com.seldezo.ui;

import android.widget.TextView;

import com.seldezo.client.core.ClientCore;
import com.seldezo.core.AudioUtils;
import com.seldezo.ui.dispatch.Dispatcher;

import contact.Timestamped;
import app.roster.AdhocConversation;
import app.roster.Contact;
import app.roster.ContactList;
import app.chat.item.ChatItem;

import java.util.ArrayList;
import java.util.Collections;

public final class ContactListBuilder
implements Runnable {
    public final ClientCore client;
    public final Dispatcher callback;
    public final boolean includeGroups;
    public final boolean showAll;
    public final RecentItemView selectedContact;
    public final boolean filterByAccount;
    public final ContactEventListener listener;
    public final ItemListAdapter adapter;
    public final ListViewEx listView;
    public final TextView emptyText;
    public final boolean showHeaders;
    public final boolean expandAll;

    @Override
    public final void run() {
        ClientCore client = this.client;
        Dispatcher callback = this.callback;
        boolean includeGroups = this.includeGroups;
        boolean showAll = this.showAll;
        RecentItemView selectedContact = this.selectedContact;
        boolean filterByAccount = this.filterByAccount;
        ContactEventListener listener = this.listener;
        ItemListAdapter adapter = this.adapter;
        ListViewEx listView = this.listView;
        TextView emptyText = this.emptyText;
        boolean showHeaders = this.showHeaders;
        boolean expandAll = this.expandAll;
        ArrayList list = new ArrayList<>();
        boolean adhocEnabled = client.isAdhocEnabled();
        ArrayList<Timestamped> items = client.getMessages().getAdhocs(adhocEnabled);
        ContactList contactList = client.getContacts();
        RecentItemView selectedItem = null;
        for (Timestamped item : items) {
            // The active check runs once per item, so a long build can be abandoned midway.
            // Because nothing is posted, the UI keeps its previous contents.
            if (!callback.isActive()) {
                return;
            }
            if (item instanceof AdhocConversation) {
                AdhocConversation conversation = (AdhocConversation)item;
                RecentItemView recentItemView = new RecentItemView();
                recentItemView.setListener(null);
                recentItemView.setItem(null, conversation, includeGroups);
                recentItemView.selected = showAll;
                list.add(recentItemView);
                // Only the first match is kept, since selectedItem is checked for null before it
                // is assigned.
                if (selectedItem == null && selectedContact != null && recentItemView.isSameItem(selectedContact)) {
                    selectedItem = recentItemView;
                }
            } else if (item instanceof ChatItem) {
                ChatItem chatItem = (ChatItem)item;
                Contact contact = chatItem.getTarget();
                // A chat item is kept only if it has a target. An ad hoc target also needs ad hoc
                // support enabled. When filterByAccount is set, the target must also be found in
                // the contact list while isContactPresent reports false for it.
                if (contact != null && (!(contact instanceof AdhocConversation) || adhocEnabled) && (!filterByAccount || contactList.find(contact) != null && !contactList.isContactPresent(contact))) {
                    RecentItemView recentItemView = new RecentItemView();
                    recentItemView.setListener(null);
                    recentItemView.setItem(chatItem, null, includeGroups);
                    // The listener is attached only after setItem, so setItem runs with no
                    // listener on the view.
                    recentItemView.setListener(listener);
                    recentItemView.selected = showAll;
                    list.add(recentItemView);
                    if (selectedItem == null && selectedContact != null && recentItemView.isSameItem(selectedContact)) {
                        selectedItem = recentItemView;
                    }
                }
            }
        }
        int index;
        if (!list.isEmpty()) {
            // The same comparator is passed to indexOfSorted, so the lookup follows the order the
            // list was just sorted into.
            Collections.sort(list, RecentItemComparator.getInstance());
            if (selectedItem != null) {
                index = AudioUtils.indexOfSorted(RecentItemComparator.getInstance(), list, selectedItem);
            } else {
                index = -1;
            }
        } else {
            // An index of -1 means there is no selection to restore, both when nothing matched and
            // when the list is empty.
            index = -1;
        }
        callback.postToUi(new EmptyAwareListUpdater(callback, adapter, list, listView, emptyText, showAll, showHeaders, index, expandAll));
    }

    public ContactListBuilder(ClientCore client, Dispatcher callback, boolean includeGroups, boolean showAll, RecentItemView selectedContact, boolean filterByAccount, ContactEventListener listener, ItemListAdapter adapter, ListViewEx listView, TextView emptyText, boolean showHeaders, boolean expandAll) {
        this.client = client;
        this.callback = callback;
        this.includeGroups = includeGroups;
        this.showAll = showAll;
        this.selectedContact = selectedContact;
        this.filterByAccount = filterByAccount;
        this.listener = listener;
        this.adapter = adapter;
        this.listView = listView;
        this.emptyText = emptyText;
        this.showHeaders = showHeaders;
        this.expandAll = expandAll;
    }
}
