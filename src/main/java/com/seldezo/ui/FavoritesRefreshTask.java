/*
 * Builds the rows of the contact or channel list and posts them to the UI as a ContactListUpdater
 * through the dispatcher. run first adds special rows: a channel invite row in channel mode, or a
 * contact request row and an address book suggestion row otherwise. It then walks the contact list
 * under its lock and keeps matching contacts of the wanted kind, split into two lists. Both lists
 * are sorted with one ChannelComparator and joined, and the position of the selected contact is
 * tracked through the sort. The dispatcher's isActive is checked throughout, so a superseded
 * refresh stops without posting.
 */
package com.seldezo.ui;

import android.widget.TextView;

import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.ConfigStore;
import com.seldezo.client.core.PendingItemQueue;
import com.seldezo.client.core.packet.ContactRequest;
import com.seldezo.core.AudioUtils;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.RemoteConfig;
import com.seldezo.ui.dispatch.Dispatcher;

import app.roster.ChannelWithSettings;
import app.roster.ChannelInvite;
import app.roster.Contact;
import app.roster.ContactList;
import app.roster.User;
import app.session.BooleanHolder;
import app.session.CrashReporter;
import app.session.ObjectArrayList;
import settings.SettingsCatalog;

import java.util.ArrayList;
import java.util.Collections;

/**
 * All inputs are captured at construction as finals, so one instance describes exactly one
 * refresh.
 */
public final class FavoritesRefreshTask implements Runnable {

    public FavoritesRefreshTask(boolean showFavorites, boolean allowAll, String filter, boolean showGroups, ClientCore client, boolean showIcons, ContactEventListener listener, ContactList contacts, Dispatcher cancelCheck, boolean isFirst, Contact selected, boolean ascending, ItemListAdapter owner, ListViewEx listView, TextView headerView, boolean visible, boolean contacsOnly) {
        this.showFavorites = showFavorites;
        this.allowAll = allowAll;
        this.filter = filter;
        this.showGroups = showGroups;
        this.client = client;
        this.showIcons = showIcons;
        this.listener = listener;
        this.contacts = contacts;
        this.cancelCheck = cancelCheck;
        this.flag = isFirst;
        this.selected = selected;
        this.sortMode = ascending;
        this.owner = owner;
        this.listView = listView;
        this.headerView = headerView;
        this.hasSection = visible;
        this.flagV = contacsOnly;
    }

    public final boolean showFavorites;
    public final boolean allowAll;
    public final String filter;
    public final boolean showGroups;
    public final ClientCore client;
    public final boolean showIcons;
    public final ContactEventListener listener;
    public final ContactList contacts;
    /**
     * Checked with isActive between steps; once it is inactive, run returns and posts nothing.
     */
    public final Dispatcher cancelCheck;
    /**
     * Copied into each contact row's selected field and passed to the updater as isFirst.
     */
    public final boolean flag;
    public final Contact selected;
    /**
     * Passed to ChannelComparator as its ascending argument.
     */
    public final boolean sortMode;
    public final ItemListAdapter owner;
    public final ListViewEx listView;
    public final TextView headerView;
    /**
     * Not read here except to pass on to the updater as visible.
     */
    public final boolean hasSection;
    /**
     * Passed on unchanged to the updater as contactsOnly.
     */
    public final boolean flagV;

    @Override
    @SuppressWarnings({"SynchronizeOnNonFinalField", "SynchronizationOnLocalVariableOrMethodParameter"})
    public final void run() {
        boolean isSearch = showFavorites;
        boolean isSearch2 = allowAll;
        String mIncomingText = filter;
        boolean showChannels = showGroups;
        ClientCore client = this.client;
        boolean showIcons = this.showIcons;
        ContactEventListener contactLisnener = listener;
        ContactList contacts = this.contacts;
        Dispatcher cancelDispatcher = cancelCheck;
        boolean isFirst = flag;
        Contact selected = this.selected;
        boolean ascending = sortMode;
        ItemListAdapter owner = this.owner;
        ListViewEx listView = this.listView;
        TextView header = headerView;
        boolean visible = hasSection;
        boolean contactsOnly = flagV;

        // items1 collects the special rows and plain matches, and items2 collects contacts that
        // matchesText flagged through isFirstHolder. Each list is sorted on its own and items2 is
        // appended after items1, so flagged matches always follow the rest.
        ArrayList<ContactRow> items1 = new ArrayList<ContactRow>();
        ArrayList<ContactRowPresenter> items2 = new ArrayList<ContactRowPresenter>();
        // Special rows appear only when showFavorites is set, allowAll is not, and the filter text
        // is null.
        if (isSearch && !isSearch2 && (mIncomingText == null)) {
            if (showChannels) {
                InvitationItem channelItem;
                SettingsCatalog config = AppGlobals.getConfig();
                if (config.getShowChannelInvites().getValue().booleanValue()) {
                    ChannelInvite invite = client.getContacts().getSingleInvite();
                    int count = client.getContacts().getInviteCount();
                    // A single invite is shown as that invite. Several invites with no single one
                    // show a placeholder ChannelWithSettings carrying the count, for example counter 3. Count
                    // 1 with no invite shows no row.
                    if ((invite != null) || (count > 1)) {
                        channelItem = ContactRow.createChannelItem(invite, showIcons, true);
                        if (invite == null) {
                            ChannelWithSettings channel = new ChannelWithSettings(null);
                            // The row built from a null invite is reset and cleared, then given an
                            // empty channel and the invite count.
                            channelItem.reset();
                            channelItem.clear();
                            channelItem.contact = channel;
                            channelItem.counter = count;
                        }
                        channelItem.setListener(contactLisnener);
                        // Special rows never show icons, whatever showIcons was passed to the
                        // factory.
                        channelItem.showIcons = false;
                        items1.add(channelItem);
                    }
                }
            } else {
                PendingItemQueue contactQueue = client.getPendingItemQueue();
                SettingsCatalog config = AppGlobals.getConfig();
                // The request row needs both showAddressBook and showContactRequests. The suggestion
                // row needs only showAddressBook.
                if (config.getShowAddressBook().getValue().booleanValue()) {
                    if (config.getShowContactRequests().getValue().booleanValue()) {
                        ContactRequest request = contactQueue.getContact();
                        int count = contactQueue.getContactCount();
                        if ((request != null) || (count > 1)) {
                            InvitationItem channelItem = ContactRow.createChannelItem(request, showIcons, true);
                            if (request == null) {
                                // Same placeholder scheme as for channel invites, with an empty
                                // User carrying the request count.
                                User user = new User(null, null, 0);
                                channelItem.reset();
                                channelItem.clear();
                                channelItem.contact = user;
                                channelItem.counter = count;
                            }
                            channelItem.setListener(contactLisnener);
                            channelItem.showIcons = false;
                            items1.add(channelItem);
                        }
                    }
                    // The suggestion row is added when there are valid pending items, or when
                    // friend invites are not disabled remotely; count 0 with invites enabled still
                    // adds it.
                    int count = contactQueue.getValidSize();
                    if ((count > 0) || (!RemoteConfig.getInstance().isInviteFriendsDisabled())) {
                        AddressBookSuggestionItem item = new AddressBookSuggestionItem();
                        // setContactCount runs while no parent listener is set, and the listener
                        // is attached only afterwards.
                        item.setParentListener(null);
                        item.setContactCount(count, showIcons);
                        item.setParentListener(contactLisnener);
                        item.showIcons = false;
                        items1.add(item);
                    }
                }
            }
        }
        // One holder is reused for every contact: matchesText may set it, and a set holder sends
        // the row to items2.
        BooleanHolder isFirstHolder = new BooleanHolder();
        ObjectArrayList list = null;
        if (contacts != null) {
            list = contacts.getContacts();
        }
        ContactRowPresenter contactListItem = null;
        if (list != null) {
            // The list is locked for the whole walk, so code that also synchronizes on it cannot
            // change it while it is read by index.
            synchronized (list) {
                if (!list.empty()) {
                    for (int i = 0; i < list.size(); i++) {
                        // Returning here skips the post entirely, so a cancelled refresh leaves
                        // the shown list as it was.
                        if (!cancelDispatcher.isActive()) {
                            return;
                        }
                        Contact contact = (Contact)list.get(i);
                        if (!contact.isHidden() && contact.isValid()) {
                            int type = contact.getType();
                            // In channel mode only types 1 and 3 pass, and in contact mode only
                            // type 0 passes; for example, type 3 passes only when showChannels is
                            // set.
                            if ((showChannels || (type == 0)) && (!showChannels || (type == 1) || (type == 3))) {
                                // Cleared before each match so a flag from the previous contact
                                // does not carry over.
                                isFirstHolder.setEnabled(false);
                                if (contact.matchesText(mIncomingText, isFirstHolder)) {
                                    ContactRow.ContactViewMode mode = ContactRow.ContactViewMode.CONTACT_LIST;
                                    ContactRowPresenter item = ContactRow.createContactItem(contact, mode, false, showIcons);
                                    item.selected = isFirst;
                                    if (isFirstHolder.isEnabled()) {
                                        items2.add(item);
                                    } else {
                                        items1.add(item);
                                    }
                                    // Remembers the row of the first contact whose id compares
                                    // equal to the selected contact.
                                    if ((contactListItem == null) && (selected != null)) {
                                        if (ContactList.getIdComparator().compare(selected, contact) == 0) {
                                            contactListItem = item;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        ConfigStore config = AppGlobals.getConfig();
        boolean showTypes = config.getSortChannelsByStatus().getValue().booleanValue();
        boolean showDynamicChannels = config.getGroupContactsByPosition().getValue().booleanValue();
        // The same comparator, configured from the status-sort and position-group settings, sorts
        // both lists and is used again to locate the selected row, so the lookup sees the same
        // order as the sort.
        ChannelComparator comparator = new ChannelComparator(false, showTypes, ascending, showDynamicChannels);
        int depthSortedIndex = -1;
        if (!items1.isEmpty()) {
            // Collections.sort throws IllegalArgumentException when the comparator breaks its
            // contract; here that is reported and logged, and the rows keep whatever order the
            // sort left them in.
            try {
                Collections.sort(items1, comparator);
            } catch (IllegalArgumentException e2) {
                CrashReporter.recordException2(e2);
                AppGlobals.getCoreSettings().logError("(FAVORITES) sorting exception", e2);
            }
            if (contactListItem != null) {
                // A non-negative result fixes the selected row's final index and clears
                // contactListItem so the items2 loop does not look for it again; any negative
                // result becomes -1.
                depthSortedIndex = AudioUtils.indexOfSorted(comparator, items1, contactListItem);
                if (depthSortedIndex >= 0) {
                    contactListItem = null;
                } else {
                    depthSortedIndex = -1;
                }
            }
        }
        if (!items2.isEmpty()) {
            Collections.sort(items2, comparator);
            for (int i = 0; i < items2.size(); i++) {
                if (!cancelDispatcher.isActive()) {
                    return;
                }
                ContactRowPresenter newItem = items2.get(i);
                // A selected row not found in items1 is matched in items2 by comparator equality,
                // and its index is items1.size() just before it is appended, for example 5 when
                // items1 already holds five rows.
                if ((contactListItem != null) && (comparator.compare(newItem, contactListItem) == 0)) {
                    depthSortedIndex = items1.size();
                    contactListItem = null;
                }
                items1.add(newItem);
            }
        }
        if (!cancelDispatcher.isActive()) {
            return;
        }
        // In channel mode, filterNeeded is true for two or more rows, or for a single row that is
        // not an invitation and has a contact.
        boolean filterNeeded = false;
        if (!items1.isEmpty()) {
            if (showChannels) {
                filterNeeded = items1.size() > 1;
                if (!filterNeeded) {
                    if (items1.size() == 1) {
                        ContactRow item = items1.get(0);
                        if (!(item instanceof InvitationItem) && (item.contact != null)) {
                            filterNeeded = true;
                        }
                    }
                }
            } else {
                // In contact mode, more than three rows always set it. With three or fewer, it
                // needs a row that is neither an invitation nor a suggestion, has a contact, and,
                // unless allowAll is set, is not special. For example, an invite row, a suggestion
                // row and one special contact with allowAll off give false.
                filterNeeded = items1.size() > 3;
                if (!filterNeeded) {
                    for (int i = 0; (i < items1.size()) && !filterNeeded; i++) {
                        if (!cancelDispatcher.isActive()) {
                            return;
                        }
                        ContactRow item = items1.get(i);
                        if (!(item instanceof InvitationItem) && !(item instanceof AddressBookSuggestionItem)) {
                            Contact contact = item.contact;
                            if ((contact != null) && (isSearch2 || !contact.isSpecial())) {
                                filterNeeded = true;
                            }
                        }
                    }
                }
            }
        }
        // depthSortedIndex reaches the updater as -1 when the selected contact is not among the
        // rows.
        cancelDispatcher.postToUi(new ContactListUpdater(cancelDispatcher, owner, items1, listView, header, filterNeeded, mIncomingText, isFirst, visible, depthSortedIndex, contactsOnly));
    }
}
