/*
 * Screen listing users ranked by reputation, either for one channel named in the intent or
 * globally. loadItems fetches the ranking with RepListRequest, wraps each entry in a TopUserRow
 * linked to a local or newly built User, and for a channel runs BlockedUsersRequest to give each
 * row a role. onSpecialEvent later reloads the list or patches one row's role flags. The
 * hasLocalUsers and unavailable fields set by loadItems steer those reloads and choose the
 * empty-list text. Rows show a rank and a coloured reputation, and the item menu is left empty.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.BlockedUsersRequest;
import com.seldezo.client.core.RepListRequest;
import com.seldezo.client.core.packet.AccountInfo;
import com.seldezo.client.core.packet.StatusFilter;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.cache.IconStyle;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.ImageUtils;

import app.events.Event;
import app.roster.ChannelWithSettings;
import app.roster.ChannelUser;
import app.roster.Contact;
import app.roster.ContactList;
import app.roster.User;
import app.session.ObjectArrayList;
import app.text2.Strings;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
public class TopUsersActivity extends UserListActivity {

    // Top user list row.

    private static class TopUserRow extends ContactRow {
        /**
         * Cached info line built by getInfoText; null means it is not yet computed, and
         * onStatusViewUpdated clears it again.
         */
        private String label;
        /**
         * Channel the ranking belongs to, or null for the global list; it decides which profile a
         * row click opens and which role icon is shown.
         */
        private ChannelWithSettings channel;
        private int reputation;
        private int rank;
        /**
         * Role flag bits, set from BlockedUsersRequest ranks and changed bit by bit through
         * ChannelUser.Companion.mergeFlags; the name icon is chosen from them.
         */
        private int role;

        TopUserRow(ChannelWithSettings channel, int reputation, int rank) {
            this.channel = channel;
            this.reputation = reputation;
            this.rank = rank;
        }

        @Override
        public void reset() {
            super.reset();
            label = null;
            channel = null;
            reputation = 0;
            rank = 0;
        }

        @Override
        protected void clearRow(View row) {
            if (row == null) {
                return;
            }

            // Rows without a contact get no listener, are not clickable and have an empty content
            // description.
            View.OnClickListener contactDetailsListener = null;
            String contentDescription = "";
            if (contact != null) {
                contactDetailsListener = v -> {
                    // The contact field is read again at click time, since the row may have been
                    // reset after the listener was installed.
                    if (contact == null) {
                        return;
                    }
                    Activity a = ListViews.getActivity(v);
                    if (a == null) {
                        return;
                    }
                    // In a channel list the click opens the user's channel profile; in the global
                    // list it opens the plain contact profile.
                    if (channel != null) {
                        MainActivity.openChannelProfile(a, contact.getName(), channel.getName());
                    } else {
                        MainActivity.openContactProfile(a, contact);
                    }
                };
                contentDescription = AppGlobals.getNetworkFactory().getString("details_profile");
            }
            row.setOnClickListener(contactDetailsListener);
            row.setTag(null);
            row.setFocusable(false);
            row.setClickable(contactDetailsListener != null);
            row.setContentDescription(contentDescription);
        }

        @Override
        protected boolean shouldLoadIcons(boolean force) {
            Contact c = contact;
            // Icons load only for a row with a contact, and then only when forced or when the
            // contact has a non-default image.
            return c != null && (force || !c.hasDefaultImage());
        }

        @Override
        public void updateState() {
            if (contact == null) {
                // Status is reset only when there is no contact; with a contact, name and display
                // name both take the contact's name and the status is kept.
                displayName = null;
                name = null;
                status = 0;
            } else {
                displayName = contact.getName();
                name = displayName;
            }
        }

        @Override
        public View createView(View row, ViewGroup parent) {
            row = super.createView(row, parent);

            // Only LinearLayoutEx rows are treated as carrying the rank and rate text views; any
            // other row is returned untouched.
            if (!(row instanceof LinearLayoutEx)) {
                return row;
            }

            TextView rankTextView = (TextView)row.findViewById(R.id.contact_rank);
            TextView rateTextView = (TextView)row.findViewById(R.id.contact_rate);

            // A selected row, or a row without a contact, shows neither rank nor reputation.
            boolean hideReputation = selected || contact == null;
            if (hideReputation) {
                rankTextView.setVisibility(View.GONE);
                rateTextView.setVisibility(View.GONE);
            } else {
                rankTextView.setVisibility(View.VISIBLE);
                rateTextView.setVisibility(View.VISIBLE);
            }

            if (!hideReputation) {
                String iconName = null;
                IconStyle style = null;
                int imageSize = 0;
                // Zero reputation gets no icon, no colour and a zero image size; a positive value
                // gets a green thumb up and a negative one a red thumb down.
                if (reputation != 0) {
                    iconName = reputation > 0 ? "ic_thumb_up" : "ic_thumb_down";
                    style = reputation > 0 ? IconStyle.GREEN : IconStyle.RED;
                    imageSize = ListViews.getDimensionPixelSize(R.dimen.normal_text_size);
                }
                SpannableStringBuilder sb = new SpannableStringBuilder();
                NumberFormat format = NumberFormat.getInstance();
                // The number is shown without its sign and grouped for the default locale, because
                // the icon and colour carry the sign. Example: -1234 in an English locale shows as
                // "1,234" in red with a thumb-down icon.
                sb.append(format.format(Math.abs(reputation)));
                if (reputation != 0) {
                    int color = ListViews.getThemeColor(row.getContext(), reputation > 0 ? R.attr.iconGreenColor : R.attr.iconRedColor);
                    ForegroundColorSpan span = new ForegroundColorSpan(color);
                    sb.setSpan(span, 0, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                // The rank, formatted for the locale, replaces %rank% in the localized template.
                rankTextView.setText(AppGlobals.getNetworkFactory().getString("rep_rank_value").replace("%rank%", NumberFormat.getInstance().format(rank)));
                // subSequence copies the text together with its colour span into a separate
                // CharSequence for the view.
                rateTextView.setText(sb.subSequence(0, sb.length()));
                IconHelper.setTextIcon(rateTextView, iconName, style, imageSize);
            }

            return row;
        }

        int getRole() {
            return role;
        }

        @Override
        protected void onStatusViewUpdated(View row) {
            // Dropping the cached label makes the next getInfoText call rebuild it from the
            // refreshed state before the row is rebound.
            label = null;
            updateState();
            bindView(row, true);
        }

        void setRole(int value) {
            role = value;
        }

        @Override
        protected CharSequence getInfoText() {
            // The label is built once and cached, so name changes show only after
            // onStatusViewUpdated clears it.
            if (label == null) {
                if (contact != null) {
                    // The signed-in user's own row shows the "contacts_you" string instead of an
                    // alternate name.
                    if (Contact.namesEqual(contact.getName(), SeldezoClientHelper.getClient().getUsername())) {
                        label = AppGlobals.getNetworkFactory().getString("contacts_you");
                    } else {
                        label = ContactNames.getAlternateName(contact, name);
                        // Without a full name the alternate is the login, which the name line already shows.
                        if (Contact.namesEqual(label, name)) {
                            label = "";
                        }
                    }
                } else {
                    label = ContactNames.getAlternateName(contact, name);
                }
            }
            return label;
        }

        @Override
        protected Drawable getNameIcon() {
            // The icon is picked from the role flags and the channel, in the default primary
            // style.
            return IconHelper.loadDrawable(ContactNames.getRoleIconName(role, channel), IconStyle.DEFAULT_PRIMARY, ContactNames.getLastSeenTime());
        }

        @SuppressLint("InflateParams")
        @Override
        protected View inflateLayout(Context context, boolean landscape, boolean transparent) {
            if (context == null) {
                return null;
            }

            LayoutInflater li = LayoutInflater.from(context);
            if (li == null) {
                return null;
            }

            // Inflated without a parent, so layout parameters from the layout's root are not
            // applied here; the caller attaches the view.
            View view = li.inflate(landscape ? R.layout.contact_reputation_landscape : R.layout.contact_reputation_portrait, null);

            ContactNames.setTextViewById(view, R.id.contact_rank, true);
            ContactNames.setTextViewById(view, R.id.contact_rate, true);

            return view;
        }

        @Override
        public int getViewType() {
            return 1;
        }
    }

    // Activity.

    private ChannelWithSettings channel;
    /**
     * True when the last complete load found at least one ranked user among the local contacts; it
     * lets status events trigger a reload.
     */
    private boolean hasLocalUsers;
    /**
     * Set when the ranking request returned no data, so the empty text says the list is
     * unavailable rather than empty.
     */
    private boolean unavailable;

    // This form can optionally fetch top users for a channel.
    // Please, provide a channel name in the extras, otherwise global top users will be displayed

    @Override
    protected void readIntent(Intent intent, Bundle savedInstanceState) {
        // A missing or empty name leaves channel null, which selects the global list. A name not
        // found in the contacts still gets a ChannelWithSettings, so titles and requests use it.
        String channelName = getIntent().getStringExtra("contact_name");
        if (!ImageUtils.isEmpty(channelName)) {
            channel = client.getContacts().findChannel(channelName);
            if (channel == null) {
                channel = new ChannelWithSettings(channelName);
            }
        }
    }

    /**
     * Finds the first row whose contact name matches recipient, merges the bit into its role and
     * refreshes the adapter. It does nothing once the dialog is gone or when there are no items,
     * and every item is cast to TopUserRow.
     */
    private void updateFlag(String recipient, int bit, boolean value) {
        if (!hasDialog()) {
            return;
        }
        ItemListAdapter adapter = this.adapter;
        if (adapter == null) {
            return;
        }
        List<ItemListAdapter.ListItem> items = adapter.getItems();
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            TopUserRow row = (TopUserRow)items.get(i);
            Contact contact = (User)row.contact;
            if (contact != null && Contact.namesEqual(contact.getName(), recipient)) {
                row.setRole(ChannelUser.Companion.mergeFlags(row.getRole(), bit, value));
                adapter.notifyDataSetChanged();
                // The loop stops at the first match, so a name listed twice only updates its first
                // row.
                break;
            }
        }
    }

    @Override
    public void onSpecialEvent(Event ev) {
        // Event types are compared as raw numbers, and each case casts the event to the class that
        // carries that type.
        switch(ev.getType2()) {
            case 7:
                // A status event reloads the list when it holds local users and the client is
                // online, or when the filter contains this channel.
                if ((hasLocalUsers && !client.isOffline()) || ((StatusFilter)ev).contains(channel)) {
                    reloadAdapter();
                }
                break;
            case 85: {
                AccountInfo instr = (AccountInfo)ev;
                Contact contact = channel;
                // Only account events for the channel being shown are applied; in the global list
                // channel is null, so they are ignored.
                if (contact != null && Contact.namesEqual(contact.getName(), instr.getLogin())) {
                    int id = instr.getId();
                    String recipient = instr.getPassword();
                    // Ids come in pairs: 3 and 4 set and clear bit 4, 5 and 6 do the same for bit
                    // 2, 7 and 8 for bit 128, and any other id changes nothing. Example: id 6
                    // clears bit 2 in the role of the recipient's row.
                    if (id == 3) {
                        updateFlag(recipient, 4, true);
                    }
                    else if (id == 4) {
                        updateFlag(recipient, 4, false);
                    }
                    else if (id == 5) {
                        updateFlag(recipient, 2, true);
                    }
                    else if (id == 6) {
                        updateFlag(recipient, 2, false);
                    }
                    else if (id == 7) {
                        updateFlag(recipient, 128, true);
                    }
                    else if (id == 8) {
                        updateFlag(recipient, 128, false);
                    }
                }
            }
        }
    }

    /**
     * Left empty so rows in this list offer no item menu.
     */
    @Override
    public void showItemMenu(int position) { }

    @Override
    protected String getScreenPath() {
        return "/ChannelTopUsers";
    }

    @Override
    protected String getAnalyticsEvent() {
        // The global list reports a null analytics value; a channel list reports the channel's
        // name.
        Contact c = channel;
        return c != null ? c.getName() : null;
    }

    @Override
    protected String getTitleText(Strings strings) {
        return channel != null ? strings.getString("top_users_channel").replace("%channel%", channel.getName()) : strings.getString("top_users_global");
    }

    @Override
    protected String getEmptyText(Strings strings) {
        return unavailable ? strings.getString("top_users_unavailable") : strings.getString("top_users_empty");
    }

    @Override
    protected List<? extends ItemListAdapter.ListItem> loadItems(String filter, boolean includeBlocked, boolean includeChannels, boolean includeUsers) {
        // The request is run here and its result read right after; the filter and include flags
        // passed in are not used.
        RepListRequest req = new RepListRequest(client, channel != null ? channel.getName() : null);
        req.run();

        // If the screen closed while the request ran, the result is dropped.
        if (!hasDialog()) {
            return null;
        }
        if (!req.hasData()) {
            // No data marks the list unavailable; an empty but valid result also returns null, but
            // with unavailable false, so a different empty text is shown.
            unavailable = true;
            return null;
        }

        unavailable = false;
        ObjectArrayList users = req.getReps();
        if (users == null || users.empty()) {
            return null;
        }

        List<ContactRow> list = new ArrayList<ContactRow>();
        ContactList contacts = client.getContacts();
        // Local flag that reaches the field only after a complete build, so every early return
        // keeps the previous value.
        boolean hasLocalUsers = false;

        boolean isLight = isLightTheme();
        for(int i = 0; i < users.size(); i++) {
            RepListRequest.RepEntry topUser = (RepListRequest.RepEntry)users.get(i);
            // A non-null User from the contact list marks the recipient as a local contact; anyone
            // else gets a new User flagged as unknown.
            User contact = contacts.removeContact(topUser.recipient);
            if(contact != null) {
                hasLocalUsers = true;
            }

            if(contact == null) {
                contact = new User(topUser.recipient);
                contact.setKnown(false);
            }

            String me = client.getUsername();
            if(me == null) {
                me = "";
            }
            // The signed-in user's own entry, matched ignoring case, shows the client's current
            // status and custom status message instead of stored contact data.
            if(topUser.recipient.equalsIgnoreCase(me)) {
                contact.setKnown(true);
                contact.setAvailable(true);
                contact.setStatus(client.getStatus());
                contact.setStatusMessage(client.getAccounts().customStatusSetting().getValue());
            }
            // Each row takes channel, reputation and rank straight from its entry, and rows keep
            // the order of the ranking.
            ContactRow row = new TopUserRow(channel, topUser.rep, topUser.rank);
            row.setContact(contact, ContactRow.ContactViewMode.TOP_USERS, true, isLight);
            list.add(row);
        }

        if(this.channel != null) {
            // For a channel, one BlockedUsersRequest covers every ranked recipient, and each row
            // found in its reply takes that entry's rank as its role; rows not found keep role 0.
            ButtonList users1 = new ButtonList();
            for(int i = 0; i < users.size(); i++) {
                RepListRequest.RepEntry es = (RepListRequest.RepEntry)users.get(i);
                users1.add(es.recipient);
            }
            BlockedUsersRequest req1 = new BlockedUsersRequest(client, this.channel.getName(), users1);
            req1.run();
            // If this request does not load, roles stay unset but the list is still returned.
            if(req1.isLoaded()) {
                for(int i = 0; i < list.size(); i++) {
                    TopUserRow cl = (TopUserRow)list.get(i);
                    BlockedUsersRequest.BlockedUser bu = req1.getBlockedUser(cl.contact.getName());
                    if(bu != null) {
                        cl.setRole(bu.getRank());
                    }
                }
            }
        }

        this.hasLocalUsers = hasLocalUsers;
        return list;
    }

    @Override
    protected String getFilter() {
        return null;
    }

    @Override
    protected void onItemClicked(View v, ContactRow row, Contact contact, String filter) {
        // A click opens the reputation view for the filter, scoped to the channel name, or to null
        // for the global list.
        Contact c = channel;
        openReputation(filter, c != null ? c.getName() : null, 0);
    }
}
