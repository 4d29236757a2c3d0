/*
 * Runs a three-page contact screen inside a ViewPager, with recents, users and channels pages,
 * each a ContactsPage whose list, empty view and floating button are wired in the constructor.
 * Each page carries a flag that marks its list as stale. Event handlers, setting observers and Rx
 * subscriptions set that flag and then call loadRecentsList or loadList. Unless forced, these
 * reload only the flagged page on screen while the controller is active and visible, and they
 * clear the flag once a fresh GuardedDispatcher has been handed to ContactNavigation. Tab badges
 * come from updateUsersBadge, updateChannelsBadge and a delayed handler message for the recents
 * tab, and the search text lives in each list view's tag, which loadList passes on and
 * clearFilters resets.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanrinex.pocid.R;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.PendingItemQueue;
import com.seldezo.client.core.packet.DataMessage;
import com.seldezo.client.core.packet.QueuedPacket;
import com.seldezo.client.core.packet.StatusFilter;
import com.seldezo.core.ContentKind;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.cache.IconNode;
import com.seldezo.core.cache.IconStyle;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.BleEventSink;
import com.seldezo.platform.HandlerPosts;
import com.seldezo.platform.HandlerTimer;
import com.seldezo.platform.ImageUtils;
import com.seldezo.platform.TimerManager;
import com.seldezo.platform.plugins.PlugInManager;
import com.seldezo.platform.plugins.PlugInRegistry;
import com.seldezo.ui.dispatch.GuardedDispatcher;
import com.seldezo.ui.favorites.FavoritesFeatureImpl;
import com.seldezo.ui.viewevents.ViewSizeListener;
import com.seldezo.ui.viewpager.ViewPagerTabStrip;
import com.seldezo.ui.viewpager.ViewPagerTitleStrip;

import com.seldezo.client.accounts.BaseAccount;
import app.chat.item.ChatItem;
import app.chat.item.RecentsManager;
import app.roster.ChannelWithSettings;
import app.roster.Contact;
import app.roster.ContactList;
import app.events.Event;
import settings.SettingEntry;
import settings.SettingObserver;
import settings.SettingsCatalog;
import app.text2.Strings;
import contact.Timestamped;
import app.session.BooleanHolder;
import app.session.LocalizedViewFactory;
import app.session.Counter;
import app.session.StringUtils;
import app.session.ThemedViewFactory;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.internal.functions.Functions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ContactListController extends LoginPanel implements
        BleEventSink,
        Clickify.Span.OnSpanClickHandler,
        ContactEventListener,
        ActionBarController.SearchHost,
        RecentsUpdateTimer.RecentsListener,
        ViewSizeListener,
        BannerLayout.Events,
        ViewPagerTitleStrip.PageViewProvider {

    /**
     * Pages are added in a fixed order: recents at index 0, users at 1, channels at 2. After
     * wiring the listeners, the constructor runs the badge, divider, tab and page-restore steps
     * while restoreState still holds savedState. It then clears restoreState, so any later call of
     * restoreSelectedPage makes a content-based choice instead.
     */
    @SuppressLint("InflateParams")
    public ContactListController(MainActivity a, ViewGroup c, ClientCore client, Bundle savedState) {
        super(a, c, client);

        // Read only by restoreSelectedPage during construction and set back to null at the end of
        // the constructor.
        restoreState = savedState;
        handler = new HandlerTimer(this);
        pages = new ArrayList<>();
        navigation = SeldezoBaseApplication.getInstance().getOverlayState();
        navigation.setListener(this);

        LayoutInflater inflater = a.getLayoutInflater();

        // 0: RECENT View
        View recentsView = inflater.inflate(R.layout.contacts_page, null);
        final ContactsPage recentsPage = new ContactsPage(ContactsPage.PageType.RECENT, recentsView, new ReadyCheck(this));
        ListViewEx contactListView = recentsPage.getListView();
        pages.add(recentsPage);

        // 1: USER View
        View usersView = inflater.inflate(R.layout.contacts_page_invite, null);
        ThemedViewFactory themedFactory = ThemedViewFactory.instance;
        Strings strings = AppGlobals.getNetworkFactory();
        LocalizedViewFactory.instance.localize(usersView, strings);

        final ContactsPage usersPage = new ContactsPage(ContactsPage.PageType.USERS, usersView, new ShowConditionCheck(this));
        ListViewEx usersListView = usersPage.getListView();
        TextView usersEmpty = usersPage.getEmptyView();
        pages.add(usersPage);

        // 2: CHANNEL View
        View channelsView = inflater.inflate(R.layout.contacts_page, null);
        final ContactsPage channelsPage = new ContactsPage(ContactsPage.PageType.CHANNELS, channelsView, new VisibilityCondition(this));
        ListViewEx channelsListView = channelsPage.getListView();
        TextView channelsEmpty = channelsPage.getEmptyView();
        pages.add(channelsPage);

        // handle the size change
        for(ContactsPage page : pages) {
            // Each page's fab parent reports its size changes to onSizeChanged, which matches the
            // reporting view back to its page.
            page.getFabParent().setSizeEvents(this);
        }

        pager = (ViewPager) c.findViewById(R.id.Pager);

        // The adapter hands out the ContactsPage objects themselves as pager items.
        // instantiateItem adds the page's root view to the container and isViewFromObject matches
        // by that root, so the pre-built views are reused rather than inflated per position. Every
        // method that reads pages tolerates it having been set to null by clear.
        pagerAdapter = new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(((ContactsPage) object).getRootView());
            }

            @Override
            public int getCount() {
                if (pages == null)
                    return 0;
                return pages.size();
            }

            @Override
            public int getItemPosition(Object object) {

                // Returning -1 equals PagerAdapter.POSITION_UNCHANGED (POSITION_NONE is -2), so an
                // unknown object is treated as unchanged rather than removed.
                if (pages == null)
                    return -1;
                for (int i = 0; i < pages.size(); ++i) {
                    if (object == pages.get(i))
                        return i;
                }

                return -1;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                if( pages == null )
                    return null;

                if( position < 0 || position >= pages.size() )
                    return null;

                return pages.get(position).getSubtitle();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Out of range or after clear, null is returned and no view is added.
                if (pages == null)
                    return null;

                if( position < 0 || position >= pages.size() )
                    return null;

                ContactsPage page = pages.get(position);

                container.addView(page.getRootView());
                return page;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                ContactsPage page = (ContactsPage) object;
                return view == page.getRootView();
            }
        };

        pager.setAdapter(pagerAdapter);
        // A limit far above the three pages keeps every page's view attached, so off-screen lists
        // and tab badges stay bound.
        pager.setOffscreenPageLimit(100); // keep all pages attached
        ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            @SuppressLint("InlinedApi")
            public void onPageSelected(int position) {
                if(pagerAdapter == null || pages == null)
                    return;

                // This runs before the range check, so any page change ends an active search and
                // drops the list filters.
                clearFilters();
                if (position < 0 || position >= pages.size())
                    return;

                // Only the page now shown is loaded. A loader returns without work when that
                // page's stale flag is not set.
                switch (pages.get(position).getType()) {
                    case RECENT:
                        loadRecentsList();
                        break;
                    case USERS:
                        loadList(false, false);
                        break;
                    case CHANNELS:
                        loadList(true, false);
                        break;
                    default:
                        // An unknown page type skips the banner, menu, analytics and accessibility
                        // updates below.
                        return;
                }

                updateHeaderBanner();
                a.updateMenu();
                reportScreenChange();

                // accessibility
                CharSequence desc = "";
                // The content description is the page title normalized to lower case, or an empty
                // string when there is no title. The focus event makes accessibility services
                // notice the changed description.
                if( position < pagerAdapter.getCount() ) {
                    CharSequence title = pagerAdapter.getPageTitle(position);
                    if( title != null )
                        desc = title;
                    desc = ImageUtils.toLowerCaseNormalized(desc.toString());
                }
                pager.setContentDescription(desc);
                // send notification because the content description has changed
                pager.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        pager.addOnPageChangeListener(pageListener);

        tabStrip = (ViewPagerTabStrip) c.findViewById(R.id.Tabs);
        tabStrip.setTabCreateListener(this);

        final RecentItemClickListener recentsItemClickListener = new RecentItemClickListener(client, a);
        // These lambdas pass the adapter's row id, cast to int, as the position that
        // onListItemClick hands to ListViews.getItemAt.
        AdapterView.OnItemClickListener userOnItemClickListener = (parent, view, position, id) -> onListItemClick(parent, (int) id, ContentKind.Contacts);
        AdapterView.OnItemClickListener channelOnItemClickListener = (parent, view, position, id) -> onListItemClick(parent, (int) id, ContentKind.Channels);
        final RecentItemLongClickListener longClickListenerRecents = new RecentItemLongClickListener(this);
        final ContactLongClickListener longClickListener = new ContactLongClickListener(this);

        // The recents list has its own click handlers, while the users and channels lists share
        // one ContactLongClickListener instance.
        contactListView.setOnItemClickListener(recentsItemClickListener);
        contactListView.setOnItemLongClickListener(longClickListenerRecents);

        FloatingActionButton fab = recentsPage.getFab();
        fab.setImageDrawable(IconHelper.loadDrawable("ic_new_adhoc_lg", IconStyle.WHITE));
        fab.setOnClickListener(new MainActivityClickListener(a));

        usersListView.setOnItemClickListener(userOnItemClickListener);
        usersListView.setOnItemLongClickListener(longClickListener);

        fab = usersPage.getFab();
        fab.setImageDrawable(IconHelper.loadDrawable("ic_add_users_lg", IconStyle.WHITE));
        fab.setOnClickListener(new MainActivityHeaderClick(a));

        channelsListView.setOnItemClickListener(channelOnItemClickListener);
        channelsListView.setOnItemLongClickListener(longClickListener);

        usersEmpty.setOnClickListener(new MainActivityFooterClick(a));
        channelsEmpty.setOnClickListener(new AddChannelClickListener(a));

        fab = channelsPage.getFab();
        fab.setImageDrawable(IconHelper.loadDrawable("ic_add_channel_lg", IconStyle.WHITE));
        fab.setOnClickListener(new MainActivityButtonListener(a));

        // Initial pass: queues the recents badge check and sets the other two badges without
        // forcing reloads, applies dividers and button visibility, and then picks the start page.
        scheduleRecentsRefresh(false);
        updateUsersBadge(false);
        updateChannelsBadge(false);
        updateListDividers();
        updateTabVisibility();
        restoreSelectedPage();
        tabStrip.setFocusable(false);

        restoreState = null;

        com.seldezo.client.core.ConfigStore config = AppGlobals.getConfig();

        // Each setting entry gets an observer here. clear later resets each entry and drops it.
        recentsVisible = config.getProfileImagesEnabled();
        recentsVisible.addObserver(new RecentsSettingObserver(this, a));

        userListFlag = config.getContactImages();
        userListFlag.addObserver(new ContactListRefreshObserver(this, a));

        channelListFlag = config.getChannelUsersImages();
        channelListFlag.addObserver(new MainActivityTask(this, a));

        searchEnabled = config.getShowContactRequests();
        searchEnabled.addObserver(new RunOnUiThreadCallback(this, a));
    }

    /**
     * Chooses what to open by row class. A ContactStatusItem opens the profile. An InvitationItem
     * opens its queued packet's invite profile or, with no packet, starts NotificationsActivity
     * with a type extra of 4 for a ChannelWithSettings contact and 1 otherwise. An
     * AddressBookSuggestionItem starts the import screen, and any other row opens the contact
     * details with the given content kind. A missing row or activity does nothing.
     */
    private void onListItemClick(AdapterView<?> parent, int position, ContentKind itemType) {
        ContactRow item = ListViews.getItemAt(parent, position);
        MainActivity a = activity;
        if (item == null || a == null) {
            return;
        }
        if (item instanceof ContactStatusItem) {
            MainActivity.openContactProfile(a, item.contact);
        } else if (item instanceof InvitationItem) {
            InvitationItem invitation = (InvitationItem) item;
            QueuedPacket entry = invitation.getEntry();
            if (entry != null) {
                MainActivity.openInviteProfile(a, entry);
            } else {
                Contact contact = invitation.contact;
                int type = contact instanceof ChannelWithSettings ? 4 : 1;
                Intent intent = new Intent(a, NotificationsActivity.class);
                intent.putExtra("type", type);
                a.startActivityForResult(intent, 31);
            }
        } else if (item instanceof AddressBookSuggestionItem) {
            a.startActivityForResult(ImportUsersActivity.createIntent(a, false, true, null), 11);
        } else {
            a.openContactDetails(item.contact, null, null, DetailsView.ContactMenuMode.NORMAL, itemType);
        }
    }

    private PagerAdapter pagerAdapter;
    private ViewPagerTabStrip tabStrip;
    private ViewPager pager;
    private Bundle restoreState; // initial state
    /**
     * Reset to NONE by onStart and onPause, so the next reportScreenChange reports the current
     * page again.
     */
    private ContactsPage.PageType lastScreen = ContactsPage.PageType.NONE; // last screen we reported on (or none)
    private HandlerTimer handler;

    // list loaders
    private GuardedDispatcher recentsTask;
    /**
     * Each dispatcher is closed before it is replaced by a new one, and again in clear.
     */
    private GuardedDispatcher channelsTask;
    private GuardedDispatcher usersTask;

    private final RecentsUpdateTimer navigation;    // overlay controller that shows the time of the nearest recent item
    SettingEntry<Boolean> recentsVisible;
    private SettingEntry<Boolean> userListFlag;
    private SettingEntry<Boolean> channelListFlag;
    private SettingEntry<Boolean> searchEnabled;
    private List<ContactsPage> pages;
    /**
     * Created in onResume and disposed in onPause.
     */
    private CompositeDisposable subscriptions;

    /**
     * Flags every page as stale and then reloads through onRefresh. Only the page on screen
     * actually reloads; the others keep their flag until onPageSelected loads them when they are
     * shown.
     */
    private void refreshAllPages() {
        for(ContactsPage page : pages) {
            page.setVisible(true);
        }

        onRefresh();
    }

    /**
     * Clears the chosen rows of every page's list before a long-press menu opens.
     */
    public void clearSelection() {
        // After clear, pages is null and there is nothing to reset.
        if (pages == null) {
            return;
        }
        for (ContactsPage page : pages) {
            ListViewEx listView = page.getListView();
            if (listView != null) {
                listView.clearChoices();
            }
        }
    }

    /**
     * Flags the recents page and loads it, which only happens if recents is the page on screen.
     */
    private void refreshRecents() {
        ContactsPage recentsPage = findPage(ContactsPage.PageType.RECENT);
        if(recentsPage != null) {
            recentsPage.setVisible(true);
        }

        loadRecentsList();
    }

    /**
     * Reports to Analytics only while visible, with a pager, while connected, and only when the
     * page type differs from the last one reported. Repeated calls on the same page therefore send
     * one event.
     */
    private void reportScreenChange() {
        if (!visible || pager == null)
            return;
        if (!client.isConnected())
            return;
        ContactsPage.PageType type = currentScreen();
        if (lastScreen == type)
            return;
        // A NONE type sends nothing but is still recorded as lastScreen.
        if (type == ContactsPage.PageType.RECENT) {
            Analytics.getInstance().trackScreen("/Recents", null);
        } else if (type == ContactsPage.PageType.USERS) {
            Analytics.getInstance().trackScreen("/Contacts", null);
        } else if (type == ContactsPage.PageType.CHANNELS) {
            Analytics.getInstance().trackScreen("/Channels", null);
        }
        lastScreen = type;
    }

    /**
     * Recomputes the channels tab flag. With checkEmpty true and no matching row found by
     * playFirstFromList, the channels page is flagged and reloaded first.
     */
    private void updateChannelsBadge(boolean checkEmpty) {
        final SeldezoActivityBase activity = this.activity;
        ContactsPage tab = findPage(ContactsPage.PageType.CHANNELS);

        if (activity == null || tab == null)
            return;

        BooleanHolder tracker = new BooleanHolder();
        boolean found = ContactNavigation.playFirstFromList(tab.getListView(), activity.isLightTheme(), tracker);
        if (!found && checkEmpty) {
            tab.setVisible(true);
            loadList(true, false);
        }
        boolean newValue = false;
        // If the tracker was set while the channels page is on screen, pending channel invites are
        // cleared and the flag stays off. Otherwise the flag is on only when signed in, at least
        // one invite is pending and the channel-invite setting is on. For example, signed in with
        // 2 pending and the setting on gives true.
        if (tracker.isEnabled() && visible && (currentScreen() == ContactsPage.PageType.CHANNELS)) {
            client.getContacts().clearPendingInvites();
        } else {
            SettingsCatalog config = AppGlobals.getConfig();
            newValue = client.isSignedIn() && (client.getContacts().getPendingInviteCount() > 0)
                    && config.getShowChannelInvites().getValue();
        }
        // The second argument passes whether the controller is both visible and active.
        tab.getTabView().setFlagVisible(newValue, visible && active);
    }

    /**
     * Recomputes the users tab flag. Along the way it rebinds the address-book suggestion row in
     * place with the current count of valid pending items.
     */
    private void updateUsersBadge(boolean checkEmpty) {
        final SeldezoActivityBase activity = this.activity;
        ContactsPage usersTab = findPage(ContactsPage.PageType.USERS);
        if (activity == null || usersTab == null) {
            return;
        }

        BooleanHolder holder = new BooleanHolder();

        boolean foundUser = ContactNavigation.playLastFromList(usersTab.getListView(), activity.isLightTheme(), holder);
        boolean needsReload = !foundUser && checkEmpty;

        // update the address book suggestion item near the top of the list
        ListViewEx usersListView = usersTab.getListView();
        boolean lightTheme = activity.isLightTheme();
        ClientCore clientCore = AppGlobals.getClient();
        boolean suggestionShown = false;
        if (clientCore != null && AppGlobals.getConfig().getShowAddressBook().getValue() && usersListView != null) {
            ItemListAdapter adapter = ListViews.getBaseAdapter(usersListView);
            if (adapter != null) {
                // The suggestion row is looked for at adapter position 0 or, when another item
                // sits first, at position 1. A null first item keeps index 0.
                Object item = adapter.getItem(0);
                int index;
                if (item != null && !(item instanceof AddressBookSuggestionItem)) {
                    item = adapter.getItem(1);
                    index = 1;
                } else {
                    index = 0;
                }
                if (item instanceof AddressBookSuggestionItem) {
                    int count = clientCore.getPendingItems().getValidCount();
                    if (count > 0) {
                        AddressBookSuggestionItem suggestion = (AddressBookSuggestionItem) item;
                        suggestion.setContactCount(count, lightTheme);
                        int firstVisiblePosition = usersListView.getFirstVisiblePosition();
                        if (firstVisiblePosition <= index) {
                            // Translates an adapter position into a child index: header views come
                            // first, and children start at the first visible row. With one header,
                            // first visible position 0 and the suggestion at 1, this is
                            // getChildAt(2).
                            View childAt = usersListView.getChildAt(usersListView.getHeaderViewsCount() + (index - firstVisiblePosition));
                            if (childAt != null) {
                                // Setting the holder here makes the following badge check treat
                                // the suggestion as seen on screen.
                                holder.setEnabled(true);
                                suggestion.bindView(childAt, true);
                            }
                        }
                        // The suggestion counts as shown whenever the count is positive, even if
                        // its row is scrolled out of view.
                        suggestionShown = true;
                    }
                }
            }
        }

        // Reloads when checkEmpty was requested and no suggestion was shown, or when no user row
        // was found.
        if ((!suggestionShown && checkEmpty) || needsReload) {
            usersTab.setVisible(true);
            loadList(false, false);
        }

        PendingItemQueue invites = client.getPendingItems();
        boolean newValue = false;
        // While the users page is on screen and a row or the suggestion was bound, the flag
        // follows the unread and valid counts alone. Otherwise it also needs sign-in, the
        // address-book setting, and the contact-request setting for the unread part. For example,
        // 0 unread and 3 valid while signed in with the address-book setting on gives true.
        if (holder.isEnabled() && visible && currentScreen() == ContactsPage.PageType.USERS) {
            newValue = invites.getUnreadItemCount() > 0 || invites.getValidCount() > 0;
        } else {
            SettingsCatalog config = AppGlobals.getConfig();
            newValue = client.isSignedIn() && config.getShowAddressBook().getValue() &&
                    (((invites.getUnreadItemCount() > 0) && config.getShowContactRequests().getValue())
                            || invites.getValidCount() > 0);
        }
        usersTab.getTabView().setFlagVisible(newValue, visible && active);
    }

    /**
     * Reloads the users list, or the channels list when channels is true.
     */
    private void loadList(boolean channels, boolean force) {
        final SeldezoActivityBase a = activity;
        if (a == null) {
            return;
        }
        // Proceeds only while the activity's hasDialog returns true.
        if (!a.hasDialog()) {
            return;
        }

        ContactsPage currentPage = currentPage();
        if (currentPage == null) {
            return;
        }

        // A forced call skips the active/visible check and the flag/type check below. Unforced
        // calls need the requested page to be on screen and flagged.
        if (!force && !(active && visible)) {
            return;
        }

        ContactsPage.PageType requestedType = channels
                ? ContactsPage.PageType.CHANNELS
                : ContactsPage.PageType.USERS;

        if (!force && (!currentPage.isVisible()
                || currentPage.getType() != requestedType)) {

            return;
        }
        // Only a forced call can reach a page that is not on screen; it is found by type.
        ContactsPage tab = currentPage.getType() == requestedType
                ? currentPage
                : findPage(requestedType);

        if (tab == null) {
            return;
        }

        boolean signedIn = client.isSignedIn();
        // Sign-in is treated as pending only while not connected.
        boolean needSignIn = !(client.isConnected()) && client.isSignInPending();

        ListViewEx listView = tab.getListView();
        TextView emptyView = tab.getEmptyView();

        if (!channels) {
            if ( usersTask != null )
                usersTask.close();
            GuardedDispatcher dispatcher = usersTask = new GuardedDispatcher(AppGlobals.getUiRunner(), TimerManager.getInstance().getState());
            // The list view's tag carries the current search query, or null when there is none,
            // into the loader.
            ContactNavigation.showMessagesFromList(dispatcher, listView, emptyView, a.isLightTheme(), false, signedIn, this, (String) listView.getTag(), needSignIn);
        } else {
            if ( channelsTask != null )
                channelsTask.close();
            GuardedDispatcher dispatcher = channelsTask = new GuardedDispatcher(AppGlobals.getUiRunner(), TimerManager.getInstance().getState());
            ContactNavigation.showFromList(dispatcher, listView, emptyView, a.isLightTheme(), false, signedIn, this, (String) listView.getTag(), needSignIn);
        }

        // Clears the stale flag after the load has been started. Later unforced calls then skip
        // this page until something flags it again.
        tab.setVisible(false);
    }

    /**
     * Picks each page's empty text. Users and channels get the long text, with the optional part
     * enabled, only for non-admin users when the matching setting is on; otherwise they get the
     * simple text. Recents always get the same text.
     */
    private void updateEmptyMessages() {
        Strings str = AppGlobals.getNetworkFactory();
        boolean admin = client.isCurrentUserAdmin();

        ContactsPage recentsPage = findPage(ContactsPage.PageType.RECENT);
        if(recentsPage != null) {
            recentsPage.setEmptyText(false, str.getString("recents_empty"));
        }

        ContactsPage userPage = findPage(ContactsPage.PageType.USERS);
        SettingsCatalog config = AppGlobals.getConfig();
        if(userPage != null) {
            boolean hideConnected = !config.getShowAddressBook().getValue();
            final boolean hasOptionalText = !admin && !hideConnected;
            userPage.setEmptyText(hasOptionalText, str.getString(hasOptionalText ? "contacts_empty" : "contacts_empty_simple"));
        }

        ContactsPage channelPage = findPage(ContactsPage.PageType.CHANNELS);
        if(channelPage != null) {
            boolean hideChannels = !config.getShowChannelInvites().getValue();
            boolean hasOptionalText = !admin && !hideChannels;
            channelPage.setEmptyText(hasOptionalText, str.getString(hasOptionalText ? "channels_empty" : "channels_empty_simple"));
        }
    }

    private void updateTabVisibility() {
        if( pages == null || pages.size() == 0 )
            return;

        for(ContactsPage page: pages) {
            // INVISIBLE rather than GONE keeps the fab parent's layout space, so hiding it does
            // not change the size reported to onSizeChanged.
            page.getFabParent().setVisibility(page.shouldShow() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void resetListStates() {
        if( pages == null )
            return;

        // Resets each page's tab icon and hides its title. onLocalize and reload call this before
        // reloading.
        for(ContactsPage page : pages) {
            page.updateTabIcon(false, true);
            page.setTitleVisible(false);
        }

    }

    /**
     * Runs only for an active, visible controller whose current page is recents. The reload itself
     * needs the page's stale flag, but the header banner is refreshed in every case that gets past
     * these checks.
     */
    private void loadRecentsList() {
        SeldezoActivityBase a = activity;
        if (a == null) {
            return;
        }
        if (!active || !visible) {
            return;
        }
        ContactsPage tabPage = currentPage();
        if (tabPage == null) {
            return;
        }
        if (tabPage.getType() != ContactsPage.PageType.RECENT) {
            return;
        }

        if (tabPage.isVisible()) {
            // The flag is cleared before the work starts, so a nested call during this load does
            // not start a second one.
            tabPage.setVisible(false);

            // When the profile-image setting is on, images are flushed and each visible row's
            // image key and node are handed back to the RecentsManager before the list is
            // reloaded.
            if (recentsVisible != null && recentsVisible.getValue()) {
                ContactsPage recentPage = findPage(ContactsPage.PageType.RECENT);
                if( recentPage != null ) {
                    ListViewEx recentListView = recentPage.getListView();
                    if ( recentListView != null) {
                        RecentsManager manager = client.getMessages();
                        manager.flushImages();
                        int childCount = recentListView.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            View view = recentListView.getChildAt(i);
                            // Only LinearLayoutEx children are looked at for a picture view.
                            if (view instanceof LinearLayoutEx) {
                                HistoryImageView iconView = (HistoryImageView) view.findViewById(R.id.picture);
                                if (iconView != null) {
                                    String key = iconView.getImageKey();
                                    if (!ImageUtils.isEmpty(key)) {
                                        IconNode node = iconView.getImageRef(false);
                                        if (node != null) {
                                            manager.getImage(key, node);
                                            node.getFirstChild();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            boolean needSignIn = !(client.isConnected()) && client.isSignInPending();

            GuardedDispatcher recentsDispatcher = recentsTask;
            if (recentsDispatcher != null) {
                recentsDispatcher.close();
            }
            recentsDispatcher = recentsTask = new GuardedDispatcher(AppGlobals.getUiRunner(), TimerManager.getInstance().getState());
            ContactNavigation.showMessages(recentsDispatcher, tabPage.getListView(), tabPage.getEmptyView(), a.isLightTheme(), false, false, this, needSignIn);
        }

        updateHeaderBanner();
    }

    /**
     * With instantly true, the recents page is flagged and loaded now. In every case while pages
     * exist, message 2 is posted for 300 ms later, and handleMessage answers it by recomputing the
     * recents tab flag. Nothing removes an earlier message, so several calls within 300 ms each
     * post one.
     */
    private void scheduleRecentsRefresh(boolean instantly) {
        ContactsPage recentPage = findPage(ContactsPage.PageType.RECENT);
        if( recentPage == null )
            return;

        if( instantly ) {
            recentPage.setVisible(true);
            loadRecentsList();
        }

        if(pages == null )
            return;

        HandlerTimer handler = this.handler;
        if (handler != null) {
            handler.sendMessageDelayed(handler.obtainMessage(2), 300L);
        }
    }

    /**
     * Adds a Counter holding the unfavorite id for a contact that is already a favorite and the
     * favorite id otherwise, but only when FavoritesFeatureImpl allows the contact.
     */
    static void addFavoriteItem(ContactListController controller, Contact contact, ArrayList list) {
        if (FavoritesFeatureImpl.instance.canAdd(contact)) {
            list.add(new Counter(
                    contact.isFavorite()
                            ? R.id.details_menu_unfavorite
                            : R.id.details_menu_favorite
            ));
        }
    }

    private void openSearch() {
        MainActivity a = activity;
        if (a == null) {
            return;
        }
        ActionBarController toolbar = a.getToolbarController();
        // The action bar and menu are refreshed only when the toolbar accepted this controller as
        // search host.
        if (toolbar != null && toolbar.startSearch(this)) {
            a.updateActionBar();
            a.updateMenu();
        }
    }

    /**
     * Passes the nearest recent item's time source to the overlay only while the recents page is
     * shown in a visible, active controller with a container. Otherwise it passes null.
     */
    private void updateHeaderBanner() {
        Timestamped src = null;
        if (container != null && visible && active && (currentScreen() == ContactsPage.PageType.RECENT)) {
            ClientCore clientCore = AppGlobals.getClient();
            if (clientCore != null) {
                boolean sendingVideo = clientCore.isSendingVideo();
                src = clientCore.getMessages().findNearest(sendingVideo);
            }
        }
        navigation.setTimeSource(src);
    }

    private void updateListDividers() {
        SeldezoActivityBase a = activity;
        if (a == null) {
            return;
        }
        Drawable div = SeldezoBaseApplication.getInstance().createDividerDrawable(false, true, false);
        int height = SeldezoBaseApplication.getDividerHeight();
        // Overscroll values are requested for landscape whenever the activity is not in portrait.
        int top = SeldezoBaseApplication.getOverscrollTop(!a.isPortrait());
        int bottom = SeldezoBaseApplication.getOverscrollBottom(!a.isPortrait());

        for(ContactsPage page: pages) {
            ListViewEx listView = page.getListView();
            // The first visible position is saved before the divider changes and selected again
            // afterwards, so each list keeps its scroll row.
            int pos = listView.getFirstVisiblePosition();
            listView.setDivider(div);
            listView.setDividerHeight(height);
            listView.setSelection(pos);
            listView.setBaseTopOverscroll(top);
            listView.setBaseBottomOverscroll(bottom);
        }
    }

    /**
     * Does anything only while the toolbar is searching. It ends the search by passing null as the
     * host, then clears the query tags of both lists and flags and reloads any list that had one.
     * The true result lets canGoBack take the back action.
     */
    private boolean clearFilters() {
        MainActivity activity = this.activity;
        if (activity == null) {
            return false;
        }
        ActionBarController toolbarController = activity.getToolbarController();
        if (toolbarController == null || !toolbarController.isSearching()) {
            return false;
        }
        toolbarController.startSearch(null);
        activity.updateActionBar();
        activity.updateMenu();
        ContactsPage userPage = findPage(ContactsPage.PageType.USERS);
        if (userPage != null) {
            ListViewEx listView = userPage.getListView();
            if (listView.getTag() != null) {
                listView.setTag(null);
                userPage.setVisible(true);
                loadList(false, false);
            }
        }

        ContactsPage channelsPage = findPage(ContactsPage.PageType.CHANNELS);
        if (channelsPage != null) {
            ListViewEx listView = channelsPage.getListView();

            if (listView.getTag() != null) {
                listView.setTag(null);
                channelsPage.setVisible(true);
                loadList(true, false);
            }
        }

        return true;
    }

    /**
     * When indexOfPage returns -1, the short-circuit stops before pages.size() is read, so a null
     * pages list is never touched.
     */
    private ContactsPage findPage(ContactsPage.PageType type) {
        int index = indexOfPage(type);
        if (index < 0 || index >= pages.size())
            return null;
        return pages.get(index);
    }

    /**
     * Returns null before the pager exists, after clear, or for an index outside the page list.
     */
    private ContactsPage currentPage() {
        if (pager == null)
            return null;
        int index = pager.getCurrentItem();
        if (pages == null || index < 0 || index >= pages.size())
            return null;
        return pages.get(index);
    }

    private ContactsPage.PageType currentScreen() {
        ContactsPage p = currentPage();
        if (p == null)
            return ContactsPage.PageType.NONE;
        return p.getType();
    }

    /**
     * Returns the index of the first page of the given type, or -1.
     */
    private int indexOfPage(ContactsPage.PageType type) {
        if(pages == null)
            return -1;

        for(int i = 0; i < pages.size(); ++i) {
            if( pages.get(i).getType() == type ) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Picks the start page and force-loads all three lists. It does nothing unless signed in or
     * connected.
     */
    @SuppressLint("InflateParams")
    private void restoreSelectedPage() {

        if (pager == null)
            return;
        if (!(client.isSignedIn() || client.isConnected()))
            return;

        ContactsPage.PageType desiredPage = ContactsPage.PageType.NONE;
        if (restoreState != null) {
            BaseAccount account = client.getAccount();
            // Saved state is used only when the account is enabled for calls and matches the saved
            // account string. Saved screen values 1, 2 and 3 map to recents, users and channels;
            // any other value, or a type with no page, leaves NONE.
            if (account.isEnabledForCalls() && account.matches(restoreState.getString("account"))) {
                int selectedPage = restoreState.getInt("screen", -1);
                if (selectedPage == 1) {
                    desiredPage = ContactsPage.PageType.RECENT;
                } else if (selectedPage == 2) {
                    desiredPage = ContactsPage.PageType.USERS;
                } else if (selectedPage == 3) {
                    desiredPage = ContactsPage.PageType.CHANNELS;
                }
                if (findPage(desiredPage) == null) {
                    desiredPage = ContactsPage.PageType.NONE;
                }
            }
        }

        // Fallback order: recents if any exist; otherwise users when some contacts are unconnected
        // or none are online; otherwise channels.
        if (desiredPage == ContactsPage.PageType.NONE) {
            if (client.getMessages().hasRecents()) {
                desiredPage = ContactsPage.PageType.RECENT;
            } else {
                ContactList contacts = client.getContacts();
                if (contacts.hasUnconnected() || !contacts.hasOnlineContacts()) {
                    desiredPage = ContactsPage.PageType.USERS;
                } else {
                    desiredPage = ContactsPage.PageType.CHANNELS;
                }
            }
        }

        // These forced loads fill the lists even before the pager shows their page.
        // loadRecentsList is not forced and still needs recents to be current and flagged.
        loadRecentsList();
        loadList(false, true);
        loadList(true, true);

        int desiredIndex = indexOfPage(desiredPage);
        // Switching without animation fires onPageSelected when the index changes, which loads the
        // page again if it is still flagged.
        pager.setCurrentItem(desiredIndex, false);
    }

    /**
     * Ends any search and resets lastScreen, so the next report is sent even for the same page.
     */
    @Override
    public void onStart() {
        clearFilters();
        notifyActivity();
        lastScreen = ContactsPage.PageType.NONE;
    }

    @Override
    public boolean canGoBack() {
        return clearFilters();
    }

    @Override
    public void onShow() {
        onRefresh();
        reportScreenChange();
    }

    /**
     * Closes all three dispatchers before the page views are released. It then nulls the handler,
     * pager, adapter, pages and setting entries, after which the null checks elsewhere make most
     * entry points return early.
     */
    @Override
    public void clear() {
        super.clear();
        navigation.reset();
        if (recentsTask != null) {
            recentsTask.close();
            recentsTask = null;
        }

        if(usersTask != null) {
            usersTask.close();
            usersTask = null;
        }

        if(channelsTask != null) {
            channelsTask.close();
            channelsTask = null;
        }

        handler = null;
        client.getMessages().flushImages();

        tabStrip= null;

        if( pager != null ) {
            // Detaching the adapter and the page listener first stops the pager from calling back
            // into pages that are about to be cleared.
            pager.setAdapter(null);
            pager.clearOnPageChangeListeners();
            pager = null;
        }

        pagerAdapter = null;

        if(pages != null ) {
            for(ContactsPage page: pages) {
                ListViews.releaseView(page.getRootView());
                page.clear();
            }
            pages = null;
        }

        if (recentsVisible != null) {
            recentsVisible.reset();
            recentsVisible = null;
        }
        if (userListFlag != null) {
            userListFlag.reset();
            userListFlag = null;
        }
        if (channelListFlag != null) {
            channelListFlag.reset();
            channelListFlag = null;
        }
        if (searchEnabled != null) {
            searchEnabled.reset();
            searchEnabled = null;
        }
    }

    @Override
    public void onNavigation(Event event) {
        switch (event.getType2()) {
            case 57: {
                // Only a non-alert DataMessage triggers a recents refresh.
                if (!((DataMessage) event).isAlert()) {
                    refreshRecents();
                    return;
                }
                return;
            }
            case 1:
            case 87:
            case 141:
                // Queues the recents badge check and recomputes the other two badges without
                // reloading lists.
                scheduleRecentsRefresh(false);
                updateUsersBadge(false);
                updateChannelsBadge(false);
                return;
            case 22:
            case 23:
                // Force-loads all three lists and recomputes every badge, then flags all pages so
                // the page on screen reloads once more.
                loadRecentsList();
                loadList(false, true);
                loadList(true, true);
                scheduleRecentsRefresh(false);
                updateUsersBadge(false);
                updateChannelsBadge(false);
                refreshAllPages();
                return;
            default:
                return;
            case 6:
            case 41:
            case 42:
            case 46:
            case 55:
            case 56:
                refreshRecents();
                return;
            case 7: {
                // Each part of the filter decides separately: users reload when hasOnlineStatus is
                // true, channels when hasOnlineOrTyping is true, and recents when the filter
                // matches the message list.
                StatusFilter filter = (StatusFilter) event;
                if (filter.hasOnlineStatus()) {
                    ContactsPage page = findPage(ContactsPage.PageType.USERS);
                    if( page != null ) {
                        page.setVisible(true);
                    }
                    loadList(false, false);
                }
                if (filter.hasOnlineOrTyping()) {
                    ContactsPage page = findPage(ContactsPage.PageType.CHANNELS);
                    if( page != null ) {
                        page.setVisible(true);
                    }
                    loadList(true, false);
                }
                if (filter.matches(client.getMessages())) {
                    refreshRecents();
                }
                return;
            }
            case 69:
                // Also reapplies dividers and overscroll, in addition to flagging every page.
                refreshAllPages();
                updateListDividers();
                return;
            case 100:
                refreshRecents();
                ContactsPage usersPage =  findPage(ContactsPage.PageType.USERS);
                if( usersPage != null ) {
                    usersPage.setVisible(true);
                }

                loadList(false, false);

                ContactsPage channelsPage = findPage(ContactsPage.PageType.CHANNELS);
                if( channelsPage != null ) {

                    channelsPage.setVisible(true);
                }

                loadList(true, false);
                return;
            case 130:
            case 161:
                refreshAllPages();
                return;
            case 142:
            case 166:
                updateEmptyMessages();
                // restoreState is null after construction, so this uses the content-based page
                // choice.
                restoreSelectedPage();
                refreshAllPages();
                return;
            case 61: {
                // checkEmpty true lets the badge update reload the channels list when no row is
                // found.
                updateChannelsBadge(true);
                updateEmptyMessages();
                return;
            }
            case 62: {
                updateUsersBadge(true);
                updateChannelsBadge(true);
                updateEmptyMessages();
                return;
            }
        }
    }

    @Override
    public void onContactsChanged(ArrayList<AppBarItem> items) {
        SeldezoActivity a = activity;
        if (!visible || a == null) {
            return;
        }

        Strings t = AppGlobals.getNetworkFactory();
        ContactsPage.PageType page = currentScreen();

        ActionBarController toolbarController = a.getToolbarController();
        boolean searching = toolbarController != null && toolbarController.isSearching();

        ContactList contacts = client.getContacts();
        if (page == ContactsPage.PageType.USERS) {
            if (!searching && contacts.getDirectContactCount() > 1) {
                items.add(new AppBarItem(R.id.menu_search_user, t.getString("search_in_users"), 2, "ic_search", null));
            }
        } else if (page == ContactsPage.PageType.CHANNELS) {
            if (!searching && contacts.getNonDirectCount() > 1) {
                items.add(new AppBarItem(R.id.menu_search_channel, t.getString("search_in_channels"), 2, "ic_search", null));
            }
        }

        updateTabVisibility();
    }

    @Override
    public void onPause() {
        if (visible) {
            lastScreen = ContactsPage.PageType.NONE;
        }

        if (subscriptions != null) {
            subscriptions.dispose();
        }
    }

    @Override
    public void onSetup() {
        // Nothing to set up beyond onInit; the subscriptions follow onResume and onPause.
    }

    @Override
    public void onResume() {
        if (visible) {
            reportScreenChange();
        }
        if (subscriptions != null && !subscriptions.isDisposed()) {
            subscriptions.dispose();
        }
        PendingItemQueue pending = client.getPendingItems();
        subscriptions = new CompositeDisposable();
        Observable<Integer> invites = pending.countChanges().observeOn(AndroidSchedulers.mainThread());
        // Functions.ON_ERROR_MISSING sends a stream error to RxJavaPlugins.onError instead of
        // handling it here.
        Consumer<Throwable> onError = Functions.ON_ERROR_MISSING;
        Action onComplete = Functions.EMPTY_ACTION;
        subscriptions.add(invites.subscribe(n -> updateUsersBadge(true), onError, onComplete));
        ContactList contacts = client.getContacts();
        subscriptions.add(contacts.getUnreadChanges().getCountData().observeOn(AndroidSchedulers.mainThread()).subscribe(n -> scheduleRecentsRefresh(true), onError, onComplete));
        Observable<Integer> channelsUnread = contacts.getChannelChanges().getCountData();
        subscriptions.add(channelsUnread.observeOn(AndroidSchedulers.mainThread()).subscribe(n -> scheduleRecentsRefresh(true), onError, onComplete));
        Observable<Integer> channelInvites = contacts.getInviteChanges().getCountData();
        // combineLatest emits only after both sources have produced a value, and then on every
        // change of either one. debounce waits for 15 ms without a new pair, so a burst of changes
        // gives one channel badge update.
        Observable<Pair<Integer, Integer>> badges = Observable.combineLatest(channelsUnread, channelInvites, Pair::new).debounce(15L, TimeUnit.MILLISECONDS);
        subscriptions.add(badges.observeOn(AndroidSchedulers.mainThread()).subscribe(n -> updateChannelsBadge(true), onError, onComplete));
        PlugInManager duiManager = PlugInRegistry.getManager();
        subscriptions.add(duiManager.observeBadgeCount().observeOn(AndroidSchedulers.mainThread()).subscribe(n -> scheduleRecentsRefresh(true), onError, onComplete));
    }

    @Override
    protected void onRestoreState(Bundle bundle) {
        if (!visible) {
            return;
        }
        BaseAccount account = client.getAccount();
        if (!(account.isEnabledForCalls())) {
            return;
        }
        bundle.putInt("screen", currentScreen().ordinal());
        bundle.putString("account", account.getHost());
    }

    @Override
    public void onInit() {
        // While inactive, only the banner is refreshed; the loaders would return early anyway.
        if (active) {
            loadRecentsList();
            loadList(false, false);
            loadList(true, false);
        } else {
            updateHeaderBanner();
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // The field is set first, because the banner and the loaders all read visible.
        this.visible = visible;
        updateHeaderBanner();
        if (!visible) {
            return;
        }
        loadRecentsList();
        loadList(false, false);
        loadList(true, false);
    }

    @Override
    public void onHide() {
        refreshAllPages();
    }

    @Override
    public void onRefresh() {
        loadRecentsList();
        loadList(false, false);
        loadList(true, false);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onSignOut() {
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onLocalize() {
        if (pager == null)
            return;
        updateEmptyMessages();
        resetListStates();
        if(pages != null ) {
            for (ContactsPage page :pages) {
                page.getFab().setContentDescription(page.getTitle());
            }
        }
        refreshAllPages();
    }

    @Override
    public void reload(boolean whole) {
        updateListDividers();

        for(ContactsPage page: pages) {
            ContactRow.recycleList(page.getListView());
        }
        resetListStates();
        refreshAllPages();
    }

    @Override
    public void onDetach() {
    }

    @Override
    public void onAttached(BannerLayout header) {
    }

    @Override
    public int getMaxLength() {
        return 40;
    }

    @Override
    public boolean canClose() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void onUpdate() {
        refreshRecents();
    }

    /**
     * Static entry point used by RecentsSettingObserver from the UI thread.
     */
    public static void requestRecentsRefresh(ContactListController controller) {
        controller.refreshRecents();
    }

    /**
     * Posts the recents refresh to the activity's UI thread when the recents setting changes,
     * whatever thread reports the change.
     */
    static final class RecentsSettingObserver implements SettingObserver {
        final ContactListController owner;
        final MainActivity activity;

        RecentsSettingObserver(ContactListController owner, MainActivity activity) {
            this.owner = owner;
            this.activity = activity;
        }

        @Override
        public void onChanged() {
            // The refresh is posted with runOnUiThread, so it runs on the UI thread whatever
            // thread the setting change comes from.
            activity.runOnUiThread(() -> requestRecentsRefresh(owner));
        }
    }

    /**
     * Reloads every page, after a setting that decides what the lists show has changed. Runs on
     * the UI thread.
     */
    static void refresh(ContactListController controller) {
        controller.refreshAllPages();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){ return false;}

    @Override
    public void onItemSelected(QueuedPacket item, int source) {
        ContactsPage.PageType type = currentScreen();
        if (source == 1) {
            if (type == ContactsPage.PageType.USERS) {
                client.markInvitesSeen();
            }
        } else if (source == 4) {
            if (type == ContactsPage.PageType.CHANNELS) {
                client.markChannelInvitesSeen();
            }
        } else if (source == 16) {
            if (type == ContactsPage.PageType.USERS) {
                client.markInviteStreamsSeen();
            }
        }
    }

    @Override
    public void onItemChanged(ChatItem item) {
        if (item == null) {
            return;
        }

        ContactsPage.PageType cp = currentScreen();
        if (cp != ContactsPage.PageType.RECENT)
            return;

        if (item.getTarget().getUnreadCount() > 0)
            client.markItemRead(item);
    }

    @Override
    public void onSpanClick(String link, View widget) {

    }

    @Override
    public void handleMessage(Message msg) {
        if(msg.what == 2) {
            ContactsPage page = findPage(ContactsPage.PageType.RECENT);
            if( page == null )
                return;

            boolean unread = client.getContacts().getUnreadTotal() > 0 ||
                    PlugInRegistry.getManager().getMenuItemCount().getValue() > 0;
            page.getTabView().setFlagVisible(unread, visible && active);
        }

    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data){ return false;}

    @Override
    public String getHint() {
        ContactsPage.PageType type = currentScreen();
        if (type == ContactsPage.PageType.USERS) {
            return AppGlobals.getNetworkFactory().getString("search_in_users");
        }
        if (type == ContactsPage.PageType.CHANNELS) {
            return AppGlobals.getNetworkFactory().getString("search_in_channels");
        }
        return null;
    }

    @Override
    public void onFocusChanged(boolean focused) {
    }

    @Override
    public void onSearchTextChanged(String query) {
        final ContactsPage.PageType channels = ContactsPage.PageType.CHANNELS;
        ContactsPage tabPage = currentPage();

        if (tabPage == null) {
            return;
        }
        if (query != null) {
            query = query.trim();
        }
        if (tabPage.getType() != ContactsPage.PageType.USERS && tabPage.getType() != channels) {
            return;
        }
        ListViewEx listView = tabPage.getListView();

        if (StringUtils.compareIgnoreCaseNullSafe((String) listView.getTag(), query) == 0) {
            return;
        }
        listView.setTag(query);
        tabPage.setVisible(true);
        loadList(tabPage.getType() == channels, false);
    }

    @Override
    public void postToUi(Runnable runnable) {
        HandlerPosts.post(this, runnable);
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public View getTabView(int position) {
        return pages.get(position).getTabView();
    }

    @Override
    public Contact getContact() {
        if (!visible) {
            return null;
        }

        ContactsPage currentTab = findPage(currentScreen());
        if (currentTab == null)
            return null;

        ListViewEx listView = currentTab.getListView();
        if (listView == null || !listView.isFocused()) {
            return null;
        }
        ItemListAdapter adapter = ListViews.getBaseAdapter(listView);
        if (adapter == null) {
            return null;
        }
        notifyActivity();
        Contact contact = ListViews.getContactAt(listView, listView.getSelectedItemPosition());
        if (contact != null) {
            return client.getContacts().addContact(contact);
        }
        return null;
    }

    @Override
    public boolean isLoading() {
        SeldezoActivity activity = this.activity;
        ActionBarController toolbar = activity != null
                ? activity.getToolbarController()
                : null;
        return (toolbar != null) && toolbar.isSearching();
    }

    /**
     * Forces the users badge check with checkEmpty true, so an empty users list is flagged and
     * reloaded.
     */
    public void reloadUsersBadge() {
        updateUsersBadge(true);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (visible) {
            int id = item.getItemId();
            ContactsPage.PageType type = currentScreen();
            if (type == ContactsPage.PageType.USERS) {
                if (id == R.id.menu_search_user) {
                    openSearch();
                    return true;
                }
            } else if (type == ContactsPage.PageType.CHANNELS && id == R.id.menu_search_channel) {
                openSearch();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onSizeChanged(View view, int newWidth, int newHeight) {
        if (pages == null)
            return;

        for (ContactsPage page : pages) {
            if (view == page.getFabParent()) {
                ListViewEx lv = page.getListView();
                lv.setOverscrollBottom(newHeight);
                break;
            }
        }
    }
}
