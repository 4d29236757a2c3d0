/*
 * Drives a channel-search screen whose flipper has two pages: a suggestion page (index 1) with
 * recent, trending or typed-ahead strings, and a results page (index 0) with found channels. Each
 * edit goes to onSearchChanged, which either shows cached suggestions or posts message 1 to the
 * handler with a one-second delay; handleMessage then calls runSearch, and the fetcher callbacks
 * post their outcome to the UI thread. A submitted query goes through search, which records it in
 * the account and starts a ChannelSearchCallback; showChannels and clearSearch turn a channel list
 * into result rows. All lists, the page and scroll positions are written to the Bundle on save and
 * read back on restore.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ChannelSearch;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.ClientSession;
import com.seldezo.client.core.LogKt;
import com.seldezo.client.core.LoginServerConnector;
import com.seldezo.client.core.analytics.AnalyticsEvent.ChannelSource;
import com.seldezo.ui.accessibility.AccessibilityState;
import com.seldezo.client.accounts.BaseAccount;
import com.seldezo.core.ConnectionParams;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.DefaultServers;
import com.seldezo.platform.HandlerTimer;
import com.seldezo.platform.ImageUtils;
import com.seldezo.platform.ButtonList;

import app.session.BooleanHolder;
import app.session.Counter;
import app.session.ObjectArrayList;
import app.session.StringUtils;
import app.roster.ChannelWithSettings;
import app.roster.Contact;
import app.cache.ContactBase;
import app.text2.Strings;
import app.events.ErrorEvent;
import app.events.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindChannelActivity extends AddContactActivity {
    /**
     * When false and more than three recent searches exist, only the first two are listed,
     * followed by a "more" row. Tapping that row sets it, clearRecentSearches resets it, and it is
     * saved with the instance state.
     */
    private boolean showAllRecents = false;
    private enum ViewMode {
        SUGGEST,
        CHANNEL
    }
    private ObjectArrayList recentSearches;
    private ObjectArrayList trendingSearches;
    private ObjectArrayList suggestSearches;
    private ObjectArrayList channels;

    private LinearLayout noChannelsFoundLayout;
    private TextView noChannelsFoundText;
    private TextView noChannelsFoundDescription;
    private TextView noChannelsFoundLink;
    private ListView suggestionsList;

    /**
     * Last mode passed to setDisplayMode; reloadData rebuilds the result rows only while this is
     * CHANNEL.
     */
    private ViewMode displayMode;
    /**
     * Carries message 1 with the typed query to handleMessage; each path that changes or stops the
     * search removes pending message 1, so only the latest query is fetched.
     */
    private HandlerTimer handler;

    /**
     * A suggestions lookup started by this activity; the result tasks reach the activity through
     * it.
     */
    abstract static class SearchSuggestionsFetcher extends com.seldezo.client.core.SearchSuggestionsFetcher {
        final FindChannelActivity activity;

        SearchSuggestionsFetcher(FindChannelActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * Set on every successful suggestion fetch and static, so a later instance of the activity
     * starts with it as its searchAddress.
     */
    static String lastSearchAddress;
    private ChannelSource searchSource;
    ChannelSearch channelSearch;
    String searchAddress = lastSearchAddress;
    /**
     * Looked up by exact query text in onSearchChanged; a hit shows the stored list at once and
     * skips the delayed fetch.
     */
    final Map<String, ObjectArrayList> suggestionCache = new HashMap<>();

    /**
     * A non-null list makes updateSuggestions show only these strings and hide the recent and
     * trending sections; null brings those sections back.
     */
    static void setSuggestSearches(FindChannelActivity activity, ObjectArrayList suggestSearches) {
        activity.suggestSearches = suggestSearches;
        activity.updateSuggestions();
    }

    /**
     * Trending entries are displayed only while suggestSearches is null.
     */
    static void setTrendingSearches(FindChannelActivity activity, ObjectArrayList trendingSearches) {
        activity.trendingSearches = trendingSearches;
        activity.updateSuggestions();
    }

    /**
     * Empties both the in-memory recent list and the account's copy, collapses the "more"
     * expansion, then redraws; a current account must exist, since it is used without a null
     * check.
     */
    static void clearRecentSearches(FindChannelActivity activity) {
        activity.showAllRecents = false;
        ClientSession account = AppGlobals.getCurrentAccount();
        activity.recentSearches.reset();
        account.reset();
        activity.updateSuggestions();
    }

    /**
     * The suggestion rows are rebuilt from scratch each time. A non-null suggestSearches gives one
     * POPULAR item per string. Otherwise a header plus recent items is followed by a header plus
     * trending items, and an empty or null section adds no header.
     */
    private void updateSuggestions() {
        final SearchSuggestionItem.SuggestionType suggestionType = SearchSuggestionItem.SuggestionType.POPULAR;
        List<ItemListAdapter.ListItem> items = new ArrayList<>();
        Strings sp = AppGlobals.getStrings();
        boolean rtl = isLightTheme();
        if (suggestSearches != null) {
            for (int i = 0; i < suggestSearches.size(); i++) {
                String text = (String)suggestSearches.get(i);
                items.add(new SearchSuggestionItem(text, rtl, suggestionType));
            }
        } else {
            if (recentSearches != null && recentSearches.size() > 0) {
                items.add(ContactRow.createUserItem(sp.getString("add_channel_recent_searches"), null, AccessibilityState.getInstance().isTouchExplorationActive(), 0, rtl));
                // Example: five recents with showAllRecents false give end = 2, so the rows are
                // the header, two recents and a "more" row; exactly three recents give end = 3 and
                // no "more" row.
                int end = showAllRecents ? recentSearches.size() : (recentSearches.size() > 3 ? 2 : recentSearches.size());
                for (int i = 0; i < end; i++) {
                    String text = (String)recentSearches.get(i);
                    items.add(new SearchSuggestionItem(text, rtl, SearchSuggestionItem.SuggestionType.RECENT));
                }
                if (!showAllRecents && recentSearches.size() > 3) {
                    items.add(new MoreSearchSuggestionItem(rtl));
                }
            }
            if (trendingSearches != null && trendingSearches.size() > 0) {
                items.add(ContactRow.createUserItem(sp.getString("add_channel_trending_searches"), null, AccessibilityState.getInstance().isTouchExplorationActive(), 0, rtl));
                for (int i = 0; i < trendingSearches.size(); i++) {
                    String text = (String)trendingSearches.get(i);
                    items.add(new SearchSuggestionItem(text, rtl, suggestionType));
                }
            }
        }
        // The first call creates and attaches the adapter; later calls reset the old rows with
        // ContactRow.resetAll before swapping in the new items and notifying the list.
        ItemListAdapter adapter = ListViews.getBaseAdapter(suggestionsList);
        if (adapter == null) {
            adapter = new ItemListAdapter();
            adapter.setItems(items);
            suggestionsList.setAdapter(adapter);
        } else {
            ContactRow.resetAll(adapter.getItems());
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores the result list and refreshes the empty-state text. Each ChannelWithSettings is then
     * marked added when a contact with the same name exists, and takes that contact's profile; any
     * other entry is skipped. It finishes with resetSearch.
     */
    final void showChannels(ObjectArrayList channels)
    {
        this.channels = channels;
        updateEmptyState();
        if (channels != null && channels.size() > 0)
        {
            for (int i = 0; i < channels.size(); i++)
            {
                // Entries that are not ChannelWithSettings are skipped.
                ChannelWithSettings channel = channels.get(i) instanceof ChannelWithSettings ? ((ChannelWithSettings)channels.get(i)) : null;
                if (channel == null)
                    continue;
                Contact existingContact = SeldezoClientHelper.getClient().getContacts().findByName(channel.getName());
                channel.setAdded(existingContact != null);
                if (existingContact != null)
                    channel.updateProfile(existingContact.getProfile());
            }
        }

        resetSearch();
    }

    /**
     * SUGGEST shows flipper page 1 and CHANNEL page 0. In CHANNEL mode an existing but empty
     * results adapter hides the list and shows the no-channels layout; a null adapter shows the
     * list and hides that layout.
     */
    private void setDisplayMode(boolean animate, ViewMode mode) {
        displayMode = mode;
        int index = 0;
        switch (mode) {
            case SUGGEST:
                index = 1;
                break;
            case CHANNEL:
                ItemListAdapter adapter = ListViews.getBaseAdapter(listView);
                listView.setVisibility(adapter != null && adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
                noChannelsFoundLayout.setVisibility(adapter != null && adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                break;
        }
        showPage(animate, index);
    }

    /**
     * After a failed search only the error text is shown. Otherwise the no-results text, the
     * description and a link are shown, and the link empties the search field and returns to the
     * suggestion page without animation.
     */
    private void updateEmptyState() {
        Strings strings = AppGlobals.getStrings();
        if (channelSearch != null && channelSearch.isFailed()) {
            noChannelsFoundDescription.setVisibility(View.GONE);
            noChannelsFoundLink.setVisibility(View.GONE);
            noChannelsFoundText.setText(strings.getString("add_channel_search_error"));
        } else {
            noChannelsFoundDescription.setVisibility(View.VISIBLE);
            noChannelsFoundLink.setVisibility(View.VISIBLE);
            noChannelsFoundText.setText(strings.getString("add_channel_no_channels_found"));
            noChannelsFoundDescription.setText(strings.getString("add_channel_no_channels_found_description"));
            Clickify.setClickifiedText(
                    noChannelsFoundLink,
                    strings.getString("add_channel_no_channels_found_link"),
                    null,
                    (s, tag) -> {
                        searchEditText.setText("");
                        setDisplayMode(false, ViewMode.SUGGEST);
                    });
        }
    }

    @Override
    public void onSearchChanged(String query) {
        // Any edit drops the current results and switches to the suggestion page before the query
        // is examined.
        channels = null;
        setDisplayMode(true, ViewMode.SUGGEST);
        // An empty query cancels the pending fetch and nulls suggestSearches, so recent and
        // trending return; this branch needs handler, which initFromState creates.
        if (query.equals("")) {
            suggestSearches = null;
            handler.removeMessages(1);
            updateSuggestions();
            return;
        }
        if (suggestionCache.containsKey(query)) {
            suggestSearches = suggestionCache.get(query);
            updateSuggestions();
            return;
        }
        // Debounce: the pending message is replaced, so typing "ab" then "abc" within one second
        // fetches only "abc", one second after the last edit.
        if (handler != null) {
            handler.removeMessages(1);
            handler.sendMessageDelayed(handler.obtainMessage(1, query), 1000L);
        }
    }

    /**
     * Only rows holding a ChannelWithSettings open ProfileActivity, in ADD mode with request code
     * 13. The intent carries the channel's fields and searchSource as "context".
     */
    public void onChannelClick(AdapterView<?> l, View v, int position, long id) {
        Object o = l.getAdapter().getItem(position);
        if (!(o instanceof ContactRow)) {
            return;
        }
        Contact c = ((ContactRow) o).contact;
        if (c instanceof ChannelWithSettings) {
            ChannelWithSettings channel = (ChannelWithSettings)c;
            ContactBase existingContact;
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.putExtra("type", ProfileActivity.ProfileType.ADD.toString());
            intent.putExtra("contact_name", channel.getName());
            intent.putExtra("contact_type", channel.getType());
            intent.putExtra("channel_info", true);
            intent.putExtra("channel_about", channel.getDescription());
            intent.putExtra("channel_owner", channel.getOwner());
            intent.putExtra("channel_subscribers", channel.getSubscribers());
            intent.putExtra("channel_type", channel.getChannelType());
            intent.putExtra("channel_pass_protected", channel.isWaiting());
            intent.putExtra("context", searchSource);
            ClientCore client = SeldezoClientHelper.getClient();
            // The profile comes from the contact list first; otherwise a disk-cache entry is used
            // only when its created time equals that of the channel's own profile.
            Contact contact = client.getContacts().find(channel);
            if (contact != null) {
                existingContact = contact.getProfile();
            } else {
                ContactBase baseContact = client.getDiskProfileCache().read(channel.getName(), client.getAccount().getId(), channel.getType());
                existingContact = baseContact != null && baseContact.getCreatedTime() == channel.getProfile().getCreatedTime() ? baseContact : null;
            }
            // The profile JSON is attached only for a created time of exactly 1 or greater than 2;
            // 0 and 2 send no profile.
            if (existingContact != null && (existingContact.getCreatedTime() == 1L || existingContact.getCreatedTime() > 2L)) {
                JSONObject jo = existingContact.toJson();
                intent.putExtra("contact_profile", jo == null ? null : jo.toString());
            }
            startActivityForResult(intent, 13);
        }
    }

    /**
     * Builds a suggestion URL from searchAddress, query, the client's search servers and the type,
     * then requests it. The account snapshot c and the one-shot retry flag are shared with the
     * callbacks below; initFromState calls this with a null query for TRENDING.
     */
    private void runSearch(final String query, final DefaultServers.SearchType type) {
        ClientCore client = SeldezoClientHelper.getClient();
        String[] servers = client.getSearchServers();
        String search = DefaultServers.searchUrl(searchAddress, query, servers, type);
        final BooleanHolder retryAllowed = new BooleanHolder(true);
        final BaseAccount c = new BaseAccount();
        c.copyFrom(client.getAccount());
        new SearchSuggestionsFetcher(this) {
            @Override
            public void onSuggestionsReceived(com.seldezo.client.core.SearchSuggestionsFetcher fetcher, String sender, ObjectArrayList suggestions) {
                // The current searchAddress is stored for later instances, and the results go to
                // the UI thread through ShowSearchResultsTask.
                lastSearchAddress = searchAddress;
                SeldezoBaseApplication.getInstance().runOnUiThread(new ShowSearchResultsTask(this, type, query, suggestions), 0);
            }

            @Override
            public void onSuggestionsFailed(com.seldezo.client.core.SearchSuggestionsFetcher fetcher, String source) {
                // When channelSearch is null the failure is dropped with no UI update.
                if (channelSearch == null) {
                    return;
                }
                // Try again with alternate server address
                if ((getFailed() || getTimedOut()) && retryAllowed.isEnabled() && c.isSameAccount(SeldezoClientHelper.getClient().getAccount())) {
                    // The flag is cleared before any retry, so a second failure of the same
                    // request skips this block and reaches FindChannelResultTask. A retry also
                    // needs a failure or timeout and the same logged-in account as when the
                    // request began.
                    retryAllowed.setEnabled(false);
                    // The URL is rebuilt from the current searchAddress; if its host differs from
                    // the failing source, the retry goes there, otherwise backup servers are
                    // requested.
                    String newSearchUrl = DefaultServers.searchUrl(searchAddress, query, servers, type);
                    if (!StringUtils.sameHost(source, newSearchUrl)) {
                        LogKt.logVerbose("(SEARCH SUGGESTIONS) Retrying with standard address");
                        SeldezoBaseApplication.getInstance().runOnUiThread(new ClearPendingSearchTask(this, newSearchUrl), 0);
                        return;
                    }
                    LogKt.logVerbose("(SEARCH SUGGESTIONS) Requesting alternate config");
                    ConnectionParams cxn = LoginServerConnector.getBackupServers(SeldezoClientHelper.getClient().getCurrentRoster(), null);
                    if (cxn != null) {
                        LogKt.logWarning("(SEARCH SUGGESTIONS) Received alternate config");
                        String address = cxn.getServer();
                        // The backup address is used only when it is non-empty and on a different
                        // host from the failing source; else control falls through to the failure
                        // task.
                        if (!ImageUtils.isEmpty(address) && !StringUtils.sameHost(source, address)) {
                            LogKt.logVerbose("(SEARCH SUGGESTIONS) Retrying with alternate address");
                            SeldezoBaseApplication.getInstance().runOnUiThread(new FindChannelTask(this, address, query, servers, type), 0);
                            return;
                        }
                    } else {
                        LogKt.logWarning("(SEARCH SUGGESTIONS) Failed to get alternate config");
                    }
                }
                // update UI
                SeldezoBaseApplication.getInstance().runOnUiThread(new FindChannelResultTask(this, type), 0);
            }
        }.requestSuggestions(search);
    }

    /**
     * A "more" row expands the recent list in place. A suggestion row with a title fills the
     * field, runs onQueryChanged and moves the cursor to the end.
     */
    public void onSuggestionClick(AdapterView<?> l, View v, int position, long id) {
        Object o = l.getAdapter().getItem(position);
        if (!(o instanceof ContactRow)) {
            return;
        }
        if (o instanceof MoreSearchSuggestionItem) {
            showAllRecents = true;
            updateSuggestions();
            return;
        } else if (o instanceof SearchSuggestionItem) {
            SearchSuggestionItem item = (SearchSuggestionItem) o;
            String text = item.getTitle();
            if (text != null) {
                searchEditText.setText(text);
                // This has to follow setText: the field's TextWatcher runs during setText and sets
                // searchSource to SEARCH_CHANNEL, which would otherwise replace POPULAR.
                searchSource = item.getSuggestionType() == SearchSuggestionItem.SuggestionType.POPULAR
                        ? ChannelSource.POPULAR
                        : ChannelSource.SEARCH_CHANNEL;
                onQueryChanged(text);
                CharSequence currentText = searchEditText.getText();
                searchEditText.setSelection((currentText == null ? "" : currentText).length());
            }
        }
    }

    /**
     * Returns true on every path, so the long click is always consumed. It is ignored with no
     * recents, on a non-suggestion row, for an id past the list size, or for id 3 or more while
     * the list is collapsed.
     */
    public boolean onRecentLongClick(AdapterView<?> l, View v, int position, long id) {
        FindChannelListAdapter recentsAdapter;
        if (recentSearches == null ||
            recentSearches.empty() ||
            !(l.getAdapter().getItem(position) instanceof SearchSuggestionItem) ||
            id > recentSearches.size() ||
            !showAllRecents && recentSearches.size() > 3 && id >= 3) {
            return true;
        }
        // The menu with the delete-all entry opens only while no typed-ahead suggestions are
        // listed.
        if (suggestSearches == null || suggestSearches.size() <= 0) {
            ArrayList<Counter> recentsMenu = new ArrayList<>();
            recentsMenu.add(new Counter(R.id.menu_delete_all_recent_searches));
            Strings sp = AppGlobals.getStrings();
            recentsAdapter = new FindChannelListAdapter(this,
                    true, true, recentsMenu, sp);
            onDialogCreated(recentsAdapter.show(this, sp.getString("add_channel_recent_searches"), R.layout.menu_check));
        }
        return true;
    }

    @Override
    protected void onStartupComplete() {
        // Sets the localized title, the search button's description and the field hint, then fills
        // the empty-state views.
        Strings strings = AppGlobals.getStrings();
        setTitle(strings.getString("add_channel_title"));
        searchButton.setContentDescription(strings.getString("button_search"));
        searchEditText.setHint(strings.getString("add_channel_enter_name"));
        updateEmptyState();
    }

    /**
     * Events are handled only once flipper has been bound. Type 101 removes a channel on the UI
     * thread, and an error event with code 15 shows the duplicate toast.
     */
    @Override
    public void setData(Event e) {
        super.setData(e);
        if (flipper != null) {
            switch (e.getType2()) {
                case 101:
                    SeldezoBaseApplication.getInstance().runOnUiThread(new RemoveChannelRunnable(this, e), 0);
                    break;
                case 4:
                    // Events of type 4 are assumed to be ErrorEvent instances.
                    ErrorEvent ee = (ErrorEvent)e;
                    switch (ee.getErrorCode()) {
                        // the channel is already in the contact list
                        case 15:
                            Strings s = AppGlobals.getStrings();
                            showToast(s.getString("add_channel_duplicate"));
                            break;
                    }
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Runs the debounced suggestion fetch for the query in message 1; other messages, or a
        // false hasDialog(), do nothing.
        if (msg.what != 1 || !hasDialog()) {
            return;
        }
        String query = (String)msg.obj;
        runSearch(query, DefaultServers.SearchType.SUGGEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 14 from a child screen is passed on as this activity's result and finishes
        // it; the superclass still gets the result.
        if (resultCode == 14) {
            setResult(resultCode, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Page 0 restores CHANNEL mode and any other page SUGGEST.
        int savedDisplayedChild = savedInstanceState.getInt("flipperDisplayedChild");
        ViewMode mode = savedDisplayedChild == 0 ? ViewMode.CHANNEL : ViewMode.SUGGEST;
        setDisplayMode(false, mode);
        String channelsObject = savedInstanceState.getString("channels");
        // Each list is parsed in its own try block, so a missing key or bad JSON only logs and
        // leaves that list as it was, while the other lists are still restored.
        try {
            JSONArray channelsArray = new JSONArray(channelsObject);
            ObjectArrayList channels = new ButtonList();
            for (int i = 0; i < channelsArray.length(); i++) {
                channels.add(ChannelWithSettings.fromJson(channelsArray.getJSONObject(i)));
            }
            showChannels(channels);
        } catch (Exception ex) {
            LogKt.logError("Error parsing channels", ex);
        }
        listView.onRestoreInstanceState(savedInstanceState.getParcelable("channelScrollPosition"));
        String savedRecentSearches = savedInstanceState.getString("recentChannelSearches");
        try {
            JSONArray savedSearchesArray = new JSONArray(savedRecentSearches);
            ObjectArrayList searches = new ButtonList();
            for (int i = 0; i < savedSearchesArray.length(); i++) {
                searches.add(savedSearchesArray.getString(i));
            }
            recentSearches = searches;
        } catch (Exception ex) {
            LogKt.logError("Error parsing suggest searches", ex);
        }
        String savedTrendingSearches = savedInstanceState.getString("trendingSearches");
        try {
            JSONArray savedSearchesArray = new JSONArray(savedTrendingSearches);
            ObjectArrayList searches = new ButtonList();
            for (int i = 0; i < savedSearchesArray.length(); i++) {
                searches.add(savedSearchesArray.getString(i));
            }
            trendingSearches = searches;
        } catch (Exception ex) {
            LogKt.logError("Error parsing trending searches", ex);
        }

        // Typed-ahead suggestions are restored only while the field has text, as onSearchChanged
        // nulls them for an empty query.
        if (!ImageUtils.isEmpty(searchEditText.getText())) {
            String savedSuggestedSearches = savedInstanceState.getString("suggestSearches");
            try {
                JSONArray savedSearchesArray = new JSONArray(savedSuggestedSearches);
                ObjectArrayList searches = new ButtonList();
                for (int i = 0; i < savedSearchesArray.length(); i++) {
                    searches.add(savedSearchesArray.getString(i));
                }
                suggestSearches = searches;
            } catch (Exception ex) {
                LogKt.logError("Error parsing suggest searches", ex);
            }
        }
        showAllRecents = savedInstanceState.getBoolean("showAllRecents");
        // The rows are rebuilt only after all lists are back, and the saved scroll position is
        // applied to the rebuilt list afterwards.
        updateSuggestions();
        suggestionsList.onRestoreInstanceState(savedInstanceState.getParcelable("suggestScrollPosition"));
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.getInstance().trackScreen("/FindChannel", null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read in onRestoreInstanceState; lists are stored as JSON strings.
        outState.putInt("flipperDisplayedChild", flipper.getDisplayedChild());
        // Every element must be a ChannelWithSettings here, as each is cast without a check.
        if (channels != null) {
            JSONArray channelsArray = new JSONArray();
            for (int i = 0; i < channels.size(); i++) {
                channelsArray.put(((ChannelWithSettings)channels.get(i)).toJson());
            }
            outState.putString("channels", channelsArray.toString());
        }

        Parcelable scrollPosition = listView.onSaveInstanceState();
        outState.putParcelable("channelScrollPosition", scrollPosition);
        JSONArray savedRecentSearches = new JSONArray();
        // The recent list is written without a null check, so it must be set by this point.
        for (int i = 0; i < recentSearches.size(); i++) {
            savedRecentSearches.put((String)recentSearches.get(i));
        }
        outState.putString("recentChannelSearches", savedRecentSearches.toString());
        if (trendingSearches != null) {
            JSONArray savedTrendingSearches = new JSONArray();
            for (int i = 0; i < trendingSearches.size(); i++) {
                savedTrendingSearches.put((String)trendingSearches.get(i));
            }
            outState.putString("trendingSearches", savedTrendingSearches.toString());
        }
        if (suggestSearches != null) {
            JSONArray savedSuggestedSearches = new JSONArray();
            for (int i = 0; i < suggestSearches.size(); i++) {
                savedSuggestedSearches.put((String)suggestSearches.get(i));
            }
            outState.putString("suggestSearches", savedSuggestedSearches.toString());
        }
        Parcelable suggestScrollPosition = suggestionsList.onSaveInstanceState();
        outState.putParcelable("suggestScrollPosition", suggestScrollPosition);
        outState.putBoolean("showAllRecents", showAllRecents);
    }

    @Override
    public void releaseResources() {
        // Drops the reference to the running channel search.
        channelSearch = null;
    }

    @Override
    protected void onQueryCleared() {
        // Scrolls the suggestion list back to its first row.
        suggestionsList.setSelection(0);
    }

    @Override
    protected void initFromState(Bundle savedInstanceState) {
        // Binds the layout's views into this class's fields and the inherited ones, then wires the
        // click, long-click and text listeners.
        setContentView(R.layout.activity_find_channel);
        flipper = (ViewFlipper)findViewById(R.id.find_channel_flipper);
        searchEditText = (ClearButtonEditText)findViewById(R.id.find_channel_name);
        searchButton = (ImageButton)findViewById(R.id.find_channel_search);
        listView = (ListViewEx)findViewById(R.id.find_channel_list);
        noChannelsFoundLayout = (LinearLayout)findViewById(R.id.find_channel_no_channels_found_layout);
        noChannelsFoundText = (TextView)findViewById(R.id.find_channel_no_channels_found);
        noChannelsFoundDescription = (TextView)findViewById(R.id.find_channel_no_channels_found_description);
        noChannelsFoundLink = (TextView)findViewById(R.id.find_channel_no_channels_found_link);
        suggestionsList = (ListView)findViewById(R.id.find_channel_suggestions_list);

        listView.setOnItemClickListener(this::onChannelClick);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change to the field, typed or set by code, marks the source as a channel
                // search.
                searchSource = ChannelSource.SEARCH_CHANNEL;
            }
        });
        suggestionsList.setOnItemClickListener(this::onSuggestionClick);
        FindChannelLongClickListener longClickListener = new FindChannelLongClickListener(this);
        suggestionsList.setOnItemLongClickListener(longClickListener);
        // Must exist before an empty query reaches onSearchChanged, which uses it there without a
        // null check.
        handler = new HandlerTimer(this);
        // Only a fresh start loads recents from the account, starts the trending fetch and shows
        // the suggestion page; with saved state, onRestoreInstanceState restores these.
        if (savedInstanceState == null) {
            ClientSession account = AppGlobals.getCurrentAccount();
            recentSearches = account.getContacts();
            updateSuggestions();
            runSearch(null, DefaultServers.SearchType.TRENDING);
            setDisplayMode(false, ViewMode.SUGGEST);
        }
    }

    @Override
    public void stopSearch() {
        // Drops the running search and cancels any pending suggestion fetch.
        channelSearch = null;
        channelSearch = null;
        if (handler != null) {
            handler.removeMessages(1);
        }
    }

    @Override
    protected void search(final String query) {
        channelSearch = null;

        // The query is recorded in the account first, and the recent list is reloaded from it, so
        // the new query shows among the recents.
        ClientSession account = AppGlobals.getCurrentAccount();
        account.search(query);
        recentSearches = account.getContacts();
        updateSuggestions();

        if (flipper != null) {
            // An empty query ends the searching state and goes back to suggestions. Otherwise a
            // find-channels URL is built and a ChannelSearchCallback is started with its own
            // one-shot retry flag and account snapshot, as runSearch does.
            if (ImageUtils.isEmpty(query)) {
                setSearching(false);
                setDisplayMode(true, ViewMode.SUGGEST);
            } else {
                setSearching(true);
                String uri = DefaultServers.findChannelsUrl(searchAddress, query, true, true, true, false, null);
                final BooleanHolder retryAllowed = new BooleanHolder(true);
                final BaseAccount c = new BaseAccount();
                c.copyFrom(SeldezoClientHelper.getClient().getAccount());
                channelSearch = new ChannelSearchCallback(FindChannelActivity.this, retryAllowed, c, query);
                channelSearch.startSearch(uri);
            }
        }

        // Cancels any debounced suggestion fetch so it cannot replace the view after a submit.
        if (handler != null) {
            handler.removeMessages(1);
        }
    }

    @Override
    protected void clearSearch() {
        // Does nothing before initFromState has bound the list.
        if (listView == null) {
            return;
        }
        ListViewEx listView = this.listView;
        ObjectArrayList channels = this.channels;

        ItemListAdapter adapter = ListViews.getBaseAdapter(listView);
        if (adapter == null) {
            adapter = new ItemListAdapter();
        }
        List<ItemListAdapter.ListItem> items = new ArrayList<>();
        // Each ChannelWithSettings becomes a ContactStatusItem in ADD_CHANNEL mode; a null or
        // empty list gives an empty adapter, and setDisplayMode then shows the no-channels layout.
        if (channels != null && channels.size() > 0) {
            boolean rtl = isLightTheme();
            for (int i = 0; i < channels.size(); i++) {
                ChannelWithSettings channel = channels.get(i) instanceof ChannelWithSettings ? ((ChannelWithSettings)channels.get(i)) : null;
                if (channel == null) {
                    continue;
                }
                ContactRow row = new ContactStatusItem();
                row.setContact(channel, ContactRow.ContactViewMode.ADD_CHANNEL, false, rtl);
                items.add(row);
            }
        }
        List<ItemListAdapter.ListItem> oldItems = adapter.getItems();

        adapter.setItems(items);
        // The old rows are reset only after the adapter holds the new items.
        ContactRow.resetAll(oldItems);
        listView.setAdapter(adapter);

        setDisplayMode(true, ViewMode.CHANNEL);
    }

    @Override
    protected void reloadData() {
        // Rows are rebuilt only while the results page is in use.
        if (displayMode == ViewMode.CHANNEL) {
            clearSearch();
        }
    }
}
