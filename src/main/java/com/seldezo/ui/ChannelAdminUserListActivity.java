/*
 * Shows one of six per-channel user lists (blocked, trusted, moderators, administrators, gagged,
 * alert subscribers), paged 50 at a time with an optional name search. onCreate reads the
 * "channel_name" and "type" extras and checks the signed-in user's rights on that channel,
 * finishing the activity if the check fails. Every load goes through search(): types 3 and 4 start
 * a filter task, and handleMessage case 3 later pages a full name list locally; the other types
 * send a server UserListRequest for one page, which returns through onChannelListLoaded as message
 * 4. Both result paths build ChannelAdminUserItem rows and then call refreshAdapter,
 * updateStatusText, updateEmptyState and setLoading(false). setData reacts to client events by
 * clearing, reloading or patching rows, and a long press offers a single removal action.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.LogKt;
import com.seldezo.client.core.UserListRequest;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.cache.IconStyle;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.BleEventSink;
import com.seldezo.platform.HandlerPosts;
import com.seldezo.platform.HandlerTimer;
import com.seldezo.platform.ImageUtils;

import app.events.Event;
import app.roster.ChannelWithSettings;
import app.roster.ChannelUser;
import app.roster.Contact;
import app.text2.Strings;
import app.device.Clock;
import app.session.Counter;
import app.session.ObjectArrayList;
import app.session.StringUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class ChannelAdminUserListActivity extends SeldezoActivity implements BleEventSink {
	/**
	 * Used both as the server page length and for local slicing, so page n covers entries n*50 to
	 * n*50+49; page 2, for example, starts at offset 100.
	 */
	private static final int PAGE_SIZE = 50;

	// 1 blocked, 2 trusted, 3 moderators, 4 administrators, 5 gagged, 6 alert subscribers
	int listType;
	String channelName;
	/**
	 * Query of the results currently shown; handleMessage case 4 copies pendingQuery into it when
	 * a page arrives, and search() compares against it to skip identical requests.
	 */
	String searchQuery = "";
	/**
	 * Query sent with the request still in flight; it is kept apart from searchQuery until the
	 * result lands.
	 */
	private String pendingQuery = "";
	/**
	 * Page asked for by the latest search(); it becomes pageIndex only once results arrive, and it
	 * may be clamped to the last page first.
	 */
	private int requestedPage = 0;
	private int pageIndex;
	/**
	 * Total entries reported by the server, or the size of the locally filtered name list; it
	 * drives the next button, the status range and the empty state.
	 */
	private int totalCount;
	private boolean hasError;
	/**
	 * Changed only through setLoading; while true, the paging buttons, onSearchSubmitted and
	 * reloadPage do nothing.
	 */
	private boolean loading;
	private ListViewEx listView;
	private ImageButton searchButton;
	private ImageButton nextButton;
	private ImageButton previousButton;
	private View statusWrapper;
	private TextView statusText;
	private TextView emptyView;
	private ClearButtonEditText searchText; 
	// Messages: 1 search, 3 name list loaded, 4 page request finished
	HandlerTimer handler;
	/**
	 * Rows of the current page. Null means nothing is loaded or the list was cleared; an empty
	 * list means a load succeeded with no rows, and only then does updateEmptyState show the
	 * "empty" message.
	 */
	private List<ItemListAdapter.ListItem> items;
	/**
	 * When true, refreshAdapter installs a fresh adapter instead of updating the existing one, so
	 * a page change or clamp does not reuse the old adapter; refreshAdapter always clears it
	 * afterwards.
	 */
	private boolean pageReset;
	/**
	 * Recorded in onCreate so that setLoading can detect calls from other threads and re-post
	 * them.
	 */
	private long uiThreadId;
	private Dialog popupMenu;

	/**
	 * One list row backed by a UserListRequest entry. userType (the activity's listType) chooses
	 * the avatar icon, the subtitle, the info text and the time shown, and channel is used to rank
	 * the user named in the entry's status text.
	 */
	@SuppressLint("InflateParams")
	private static class ChannelAdminUserItem extends ContactRow {


		ChannelAdminUserItem(UserListRequest.UserEntry user, int userType, ChannelWithSettings channel) {
			this.user = user;
			this.userType = userType;
			this.channel = channel;
		}

		private UserListRequest.UserEntry user;
		private int userType;
		private ChannelWithSettings channel;

		@Override
		public void reset() {
			super.reset();
			userType = 0;
			user = null;
			channel = null;
		}

		@Override
		protected void styleSubtitle(TextView v) {
			String str = null;
			if (contact != null && user != null) {
				switch (userType) {
					case 6:
						Strings strings = AppGlobals.getNetworkFactory();
						int mode = user.getCountValue();
						switch (mode) {
							case 1:
								str = strings.getString("profile_alerts_receive_connect");
								break;
							case 2:
								str = strings.getString("profile_alerts_receive_online");
								break;
							case 3:
								str = strings.getString("profile_alerts_receive_all");
								break;
						}
						break;
				}
			}
			v.setText(str);
		}

		@Override
		protected boolean shouldLoadIcons(boolean forPreview) {
			if (!forPreview) {
				Contact c = contact;
				if ((c == null) || !c.isValid()) {
					return false;
				}
			}
			return true;
		}

		UserListRequest.UserEntry getUser() {
			return user;
		}

		@Override
		public CharSequence getMoreInfo(boolean forPreview) {
			switch (userType) {
				case 1:
				case 5:
					long time = user.getTimestamp();
					long dt = Clock.getBaseTime() - time;
					if (dt > 0) {
						if (dt < 86400000L) {
							return AppGlobals.getNetworkFactory().formatTimeFuzzy(dt, false);
						}
						time = Clock.toServerTime(time);
						return Clock.formatDate(time) + " " + Clock.formatTime(time);
					}
			}
			return null;
		}

		@Override
		protected CharSequence getInfoText() {
			if ((contact != null) && (user != null)) {
				switch (userType) {
					case 1:
					case 5:
						return user.getStatusText();
				}
			}
			return null;
		}

		@Override
		protected Drawable getInfoStartIcon(View v) {
			if (user != null) {
				switch (userType) {
					case 1:
					case 5:
						String who = user.getStatusText();
						if (ImageUtils.isEmpty(who))
							return null;

						String name = null;
						if ((channel != null) && !ImageUtils.isEmpty(who)) {
							if (Contact.namesEqual(who, channel.getOwner()))
								name = "ic_owner";
							else if ((channel.getUserByName(who) != null) && channel.getUserByName(who).isAdmin())
								name = "ic_administrator";
						}
						
						Drawable drawable = IconHelper.loadDrawable(name == null ? "ic_moderator" : name, IconStyle.DEFAULT_SECONDARY);
						if (null != drawable) {
							// The bounds form a square whose side is the value returned by
							// ContactNames.getLastSeenTime().
							int size = ContactNames.getLastSeenTime();
							drawable.setBounds(0, 0, size, size);
						}
						return drawable;
				}
			}
			return null;
		}

		@Override
		protected CharSequence getDisplayName2(View v) {
			Contact contact = this.contact;
			return (contact != null) ? contact.getName() : null;
		}

		@Override
		protected Drawable getAvatarDrawable(boolean forPreview) {
			String name;
			switch (userType) {
				case 1:
					name = "ic_blocked_user";
					break;
				case 2:
					name = "ic_trusted_user";
					break;
				case 3:
					name = "ic_moderator";
					break;
				case 4:
					name = "ic_administrator";
					break;
				case 5:
					name = "ic_gagged_user";
					break;
				case 6:
					name = "ic_channel_alert_subscriber";
					break;
				default:
					name = null;
					break;
			}
			return IconHelper.getDrawable(name);
		}

		@Override
		public CharSequence isPending() {
			return (contact != null) ? ContactNames.getAlternateName(contact, contact.getName()) : null;
		}

		@Override
		public int getViewType() {
			return 1;
		}

		@Override
		protected CharSequence bindName(TextView v) {
			switch (userType) {
				case 1:
				case 5:
					long endTime = user.getTimeout();
					if (endTime > 0) {
						long dt = endTime - Clock.getBaseTime();
						if (dt > 0) {
							v.setGravity((v.getGravity() & ~Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) | Gravity.END);
							return AppGlobals.getNetworkFactory().formatDate(dt);
						}
					}
					break;
			}
			// Gravity is set on both paths because it persists on the view, so a view earlier
			// bound with END would otherwise keep it.
			v.setGravity((v.getGravity() & ~Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) | Gravity.START);
			return subtitle;
		}
	}

	/**
	 * Used for the error log label in onCreate and the analytics screen path; an unknown type
	 * gives null, and onResume then skips tracking.
	 */
	private String getListTypeName() {
		switch (listType) {
			case 1:
				return "Blocked";
			case 2:
				return "Trusted";
			case 3:
				return "Moderators";
			case 4:
				return "Administrators";
			case 5:
				return "Gagged";
			case 6:
				return "AlertSubscribers";
		}
		return null;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Must be recorded before any load starts, because setLoading compares against it.
		uiThreadId = Thread.currentThread().getId();
		handler = new HandlerTimer(this);
		String channelName = this.getIntent().getStringExtra("channel_name");
		this.channelName = (channelName == null) ? "" : channelName;
		listType = this.getIntent().getIntExtra("type", -1);
		// Because && binds tighter than ||, this finishes when the channel name is empty or the
		// type is outside 1 to 6.
		if (this.channelName.length() == 0 || listType != 1 &&
				listType != 5 &&
				listType != 2 &&
				listType != 6 &&
				listType != 3 &&
				listType != 4) {
			finish();
			return;
		}
		// Stays false when the channel is not found, so an unknown channel also finishes the
		// activity. Types 1, 2, 5 and 6 need user-management rights, type 3 moderator rights and
		// type 4 administrator rights.
		boolean con = false;
		ChannelWithSettings contact = SeldezoClientHelper.getClient().getContacts().findChannel(this.channelName);
		if (contact != null) {
			switch (listType) {
				case 1:
				case 5:
				case 2:
				case 6:
					con = contact.canManageUsers();
					break;
				case 3:
					con = contact.canManageModerators();
					break;
				case 4:
					con = contact.canManageAdministrators();
					break;
			}
		}
		if(!con){
			finish();
			return;
		}
		try {
			setContentView(R.layout.activity_channel_admin_user_list);
			emptyView = (TextView) findViewById(R.id.empty);
			searchText = (ClearButtonEditText) findViewById(R.id.name_text);
			searchButton = (ImageButton) findViewById(R.id.search);
			statusWrapper = findViewById(R.id.status_wrapper);
			statusText = (TextView) statusWrapper.findViewById(R.id.status);
			previousButton = (ImageButton) statusWrapper.findViewById(R.id.previous);
			nextButton = (ImageButton) statusWrapper.findViewById(R.id.next);
			listView = (ListViewEx) findViewById(R.id.list);
			// A missing control is turned into an exception so that the catch below logs it and
			// finishes, instead of failing later on a null view.
			if ((emptyView == null) || (searchText == null) || (searchButton == null) || (statusWrapper == null) || (statusText == null) || (listView == null) || (previousButton == null) || (nextButton == null)) {
				throw new UnknownError("can't find a control");
			}
		} catch (Throwable ex) {
			LogKt.logErrorException(new StringBuilder("Can't start channel ").append(getListTypeName()).append(" activity").toString(), ex);
			finish();
			return;
		}
		updateEmptyState();
		listView.setOnItemLongClickListener(new ChannelAdminLongClickListener(this));
		// Treats the row id as an index into items, with a bounds check, and opens the channel
		// profile of that row's user.
		listView.setOnItemClickListener((a, v, p, id) -> {
			List<ItemListAdapter.ListItem> myList = items;
			if ((myList != null) && (id >= 0) && (id < myList.size())) {
				ChannelAdminUserItem item = (ChannelAdminUserItem) myList.get((int) id);
				UserListRequest.UserEntry user = item.getUser();
				if (user != null) {
					String name = user.getName();
					if (!ImageUtils.isEmpty(name)) {
						MainActivity.openChannelProfile(ChannelAdminUserListActivity.this, name, ChannelAdminUserListActivity.this.channelName);
					}
				}
			}
		});
		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (null != listView) {
					if ((null != items) || hasError) {
						items = null;
						searchQuery = "";
						hasError = false;
						updateEmptyState();
						updateStatusText();
						listView.setAdapter(null);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		searchText.setOnFocusChangeListener(new ChannelAdminFocusListener(this));
		searchText.setOnEditorActionListener((v, actionId, event) -> {
			if ((actionId == EditorInfo.IME_ACTION_SEARCH)) {
				ChannelAdminUserListActivity.this.onSearchSubmitted();
				return true;
			}
			return false;
		});
		searchText.setClearButtonDrawable(IconHelper.loadDrawable("ic_clear_text", IconStyle.DEFAULT));
		previousButton.setOnClickListener(v -> {
			// Taps are ignored while a load is running; the current query is reused with the
			// previous page.
			if (!hasDialog() || loading) {
				return;
			}
			if (pageIndex > 0) {
				pageReset = true;
				search(searchQuery, pageIndex - 1);
			}
		});
		IconHelper.setIcon(previousButton, "ic_navigate_previous");
		nextButton.setOnClickListener(v -> {
			if (!hasDialog() || loading) {
				return;
			}
			// Integer division: with 120 entries, 120/50 = 2, so pages 0 and 1 may advance. With
			// exactly 100 entries, page 1 can still ask for page 2, which is empty;
			// onChannelListLoaded or the clamp in handleMessage case 3 then falls back to the last
			// page.
			if (pageIndex < totalCount / PAGE_SIZE) {
				pageReset = true;
				search(searchQuery, pageIndex + 1);
			}
		});
		IconHelper.setIcon(nextButton, "ic_navigate_next");
		searchButton.setOnClickListener(v -> {
			ChannelAdminUserListActivity.this.onSearchSubmitted();
		});
		IconHelper.setIcon(searchButton, "ic_search");
		// Stays disabled only until the updateEmptyState call inside onStartupComplete sets it
		// from the sign-in state.
		searchButton.setEnabled(false);
		searchButton.setFocusable(false);
		onStartupComplete();
		updateListStyle();
		// Initial load with an empty query; search() proceeds because items is still null.
		search(null, 0);
	}

	private void updateListStyle() {
		if (null == listView) {
			return;
		}
		SeldezoBaseApplication application = SeldezoBaseApplication.getInstance();
		Drawable div = application.createDividerDrawable(true, true, false);
		int divHeight = SeldezoBaseApplication.getDividerHeight();
		// The first visible position is saved and restored around the divider change so the scroll
		// position is kept.
		int i = listView.getFirstVisiblePosition();
		listView.setDivider(div);
		listView.setDividerHeight(divHeight);
		listView.setSelection(i);
		listView.setBaseTopOverscroll(SeldezoBaseApplication.getOverscrollTop(!isPortrait()));
		listView.setBaseBottomOverscroll(SeldezoBaseApplication.getOverscrollBottom(!isPortrait()));
	}

	@Override
	protected void onPortraitChanged() {
		if (null == listView) {
			return;
		}
		listView.setAdapter(null);
		refreshAdapter();
		updateListStyle();
	}

	private void search(String query, int page) {
		// Pending search, name-list and page messages are cancelled so that results from an
		// earlier request cannot overwrite the new one.
		handler.removeMessages(1);
		handler.removeMessages(3);
		handler.removeMessages(4);
		if (null != listView) {
			query = (query == null) ? "" : query;
			// Proceeds when a different page is asked for, even during a load. On the same page it
			// proceeds only when idle and the query differs (ignoring case), the last load failed,
			// or nothing is shown. For example, resubmitting "bob" on page 0 while "Bob" is
			// already shown does nothing.
			if (!(((false == loading) && (!query.equalsIgnoreCase(searchQuery) || hasError || (null == items) || (null == listView.getAdapter()))) || (pageIndex != page))) {
				return;
			}

			this.pendingQuery = query;
			this.requestedPage = page;
			setLoading(true);
			KeyboardUtils.hideKeyboard(this);
			// Moderator and administrator lists are filtered through a task that gets the query;
			// the other types are paged by the server.
			if ((listType == 3) || (listType == 4)) {
				new ChannelAdminUserFilterTask(this, "get channel admin list", query).start();
			} else {
				requestPage(query, page, false);
			}
		}
	}

	private void refreshAdapter() {
		if (null != listView) {
			ItemListAdapter existingAdapter = ListViews.getBaseAdapter(listView);
			// The existing adapter is reused only when there are rows and no page reset; otherwise
			// a new adapter is installed, even with null items.
			if ((null != existingAdapter) && (null != items) && !pageReset) {
				existingAdapter.setItems(items);
				existingAdapter.notifyDataSetChanged();
			} else {
				ItemListAdapter adapter = new ItemListAdapter();
				adapter.setItems(items);
				listView.setAdapter(adapter);
			}
		}
		pageReset = false;
	}

	private void requestPage(String query, int page, boolean forceUpdate) {
		ClientCore client = AppGlobals.getClient();
		// Without a client no callback will ever arrive, so the loading state is cleared here.
		if (client == null) {
			setLoading(false);
			return;
		}
		// The offset is page * 50, so page 3 requests entries from offset 150 with a limit of 50.
		UserListRequest request = new UserListRequest(client, listType, channelName, page * PAGE_SIZE, PAGE_SIZE, query);
		request.execute(null, () -> onChannelListLoaded(request, forceUpdate, page, query));
	}

	public void onChannelListLoaded(UserListRequest request, boolean forceUpdate, int page, final String query) {
		// A failure is only logged here; the request still goes to message 4, which records the
		// error.
		if (!request.isLoaded()) {
			String name;
			switch (listType) {
				case 1:
					name = "blocked";
					break;
				case 2:
					name = "trusted";
					break;
				case 3:
					name = "moderators";
					break;
				case 4:
					name = "administrators";
					break;
				case 5:
					name = "muted";
					break;
				case 6:
					name = "alert subscribers";
					break;
				default:
					name = "unknown";
					break;
			}
			LogKt.logWarning(new StringBuilder("Failed to get channel ").append(name).append(" list (").append(request.getError()).append(")").toString());
		}
		// An empty page past the end: jump to the last page instead
		if (!forceUpdate && request.isLoaded() && request.getUserCount() == 0 && page > 0) {
			requestedPage = (request.getCount() - 1) / PAGE_SIZE;
			pageReset = true;
			requestPage(query, requestedPage, true);
		} else {
			// Results are handed to the handler as message 4 instead of being applied inside the
			// callback.
			handler.sendMessage(handler.obtainMessage(4, request));
		}
	}

	@Override
	protected void onStartupComplete() {
		if (null == listView) {
			return;
		}
		String title = "";
		String hint = "";
		Strings strings = AppGlobals.getNetworkFactory();
		switch (listType) {
			case 1:
				title = strings.getString("blocked_channel_users");
				hint = strings.getString("blocked_channel_users_search_hint");
				break;
			case 2:
				title = strings.getString("trusted_channel_users");
				hint = strings.getString("trusted_channel_users_search_hint");
				break;
			case 3:
				title = strings.getString("moderators");
				break;
			case 4:
				title = strings.getString("administrators");
				break;
			case 5:
				title = strings.getString("gagged_channel_users");
				hint = strings.getString("gagged_channel_users_search_hint");
				break;
			case 6:
				title = strings.getString("alert_channel_users");
				hint = strings.getString("alert_channel_users_search_hint");
				break;
		}
		supportInvalidateOptionsMenu();
		setTitle(StringUtils.replaceAll(title, "%channel%", channelName));
		searchButton.setContentDescription(strings.getString("button_search"));
		searchText.setHint(hint);
		updateStatusText();
		updateEmptyState();
		refreshAdapter();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared every time it is prepared, so the toolbar shows no items; only home
		// is handled, and it finishes the activity.
		menu.clear();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				handled = true;
				finish();
				break;
		}
		return handled;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The views are nulled below, and handleMessage and the update methods return early once
		// listView is null.
		handler.removeMessages(1);
		KeyboardUtils.hideKeyboard(this);
		if (null != listView) {
			ContactRow.recycleList(listView);
			listView.setOnItemLongClickListener(null);
			listView.setOnItemClickListener(null);
		}
		emptyView = null;
		searchText = null;
		searchButton = null;
		previousButton = null;
		nextButton = null;
		listView = null;
		statusWrapper = null;
		statusText = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		String name = getListTypeName();
		if (name != null) {
			// The screen path is "/Details/Channel/" plus the list type name, with the channel
			// name as extra data.
			Analytics.getInstance().trackScreen("/Details/Channel/" + name, channelName);
		}
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			// Sent by scheduleReload with no object, so query is null and search() runs an empty
			// query on page 0.
			case 1: {
				String query = (String) msg.obj;
				search(query, 0);
				break;
			}
			case 4: {
				UserListRequest request = (UserListRequest) msg.obj;
				// Results that arrive after the views are gone are dropped.
				if (!hasDialog() || (listView == null)) {
					return;
				}
				boolean hasError = !request.isLoaded();
				this.hasError = hasError;
				// searchQuery takes the in-flight query even on failure, so updateEmptyState
				// reports against the query that was actually tried.
				searchQuery = pendingQuery;
				if (!hasError) {
					ObjectArrayList data = request.getUsers();
					totalCount = request.getCount();
					pageIndex = requestedPage;
					ArrayList<ItemListAdapter.ListItem> arrayList = new ArrayList<ItemListAdapter.ListItem>();
					if (data != null) {
						arrayList.ensureCapacity(PAGE_SIZE);
						boolean light = isLightTheme();
						ChannelWithSettings channel = SeldezoClientHelper.getClient().getContacts().findChannel(channelName);
						for (int i = 0; i < data.size(); i++) {
							UserListRequest.UserEntry u = (UserListRequest.UserEntry) data.get(i);
							// Bit 1 of the level marks the channel owner; onItemLongClick refuses
							// to open a menu for such rows.
							if ((null != channel) && (Contact.namesEqual(u.getName(), channel.getOwner()))) {
								u.setLevel(u.getLevel() | 1);
							}
							ChannelAdminUserItem item = new ChannelAdminUserItem(u, listType, channel);
							item.setContact(ContactNames.getOrCreateContact(u.getName()), ContactRow.ContactViewMode.CHANNEL_ADMIN, true, light);
							arrayList.add(item);
						}
					}
					items = arrayList;
					refreshAdapter();
				} else {
					// A failed load resets paging and rows, so the status bar hides and the empty
					// view shows the error message.
					pageIndex = totalCount = 0;
					items = null;
					pageReset = false;
				}
				updateStatusText();
				updateEmptyState();
				setLoading(false);
				break;
			}
			case 3: {
				// A full name list paged locally. Example with 120 names and requestedPage 3: 150
				// >= 120 clamps pageIndex to (120 - 1) / 50 = 2, and the loop then takes indices
				// 100 to 119.
				ObjectArrayList data = (ObjectArrayList) msg.obj;
				if (!hasDialog() || (listView == null)) {
					return;
				}
				totalCount = data.size();
				if (totalCount == 0) {
					pageIndex = 0;
				} else {
					pageIndex = requestedPage;
					if ((pageIndex * PAGE_SIZE) >= totalCount) {
						pageIndex = (totalCount - 1) / PAGE_SIZE;
						requestedPage = pageIndex;
						pageReset = true;
					}
				}
				ArrayList<ItemListAdapter.ListItem> items = new ArrayList<ItemListAdapter.ListItem>(PAGE_SIZE);
				boolean light = isLightTheme();
				ChannelWithSettings channel = SeldezoClientHelper.getClient().getContacts().findChannel(channelName);
				for (int i = pageIndex * PAGE_SIZE; (i < (pageIndex + 1) * PAGE_SIZE) && (i < data.size()); ++i) {
					String name = (String) data.get(i);
					ChannelAdminUserItem item = new ChannelAdminUserItem(new UserListRequest.UserEntry(name), listType, channel);
					item.setContact(ContactNames.getOrCreateContact(name), ContactRow.ContactViewMode.CHANNEL_ADMIN, true, light);
					items.add(item);
				}
				this.items = items;
				refreshAdapter();
				updateStatusText();
				updateEmptyState();
				setLoading(false);
			}
		}
	}

	@Override
	public void setData(Event event) {
		super.setData(event);
		// Event type 1 clears everything and reruns the last query from page 0; the query is saved
		// before searchQuery is cleared. Type 69 rebinds rows and restyles the list. Types 22 and
		// 23 clear without reloading.
		int propId = event.getType2();
		switch (propId) {
			case 1: {
				handler.removeMessages(1);
				handler.removeMessages(3);
				handler.removeMessages(4);
				String lastQuery = searchQuery;
				this.hasError = false;
				searchQuery = "";
				items = null;
				totalCount = 0;
				if (null != listView) {
					listView.setAdapter(null);
					updateStatusText();
					updateEmptyState();
					search(lastQuery, 0);
				}
				break;
			}
			case 69:
				ContactRow.recycleList(listView);
				if (null != listView) {
					listView.setAdapter(null);
					refreshAdapter();
					updateListStyle();
				}
				break;
			case 22:
			case 23: {
				handler.removeMessages(1);
				handler.removeMessages(3);
				handler.removeMessages(4);
				this.hasError = false;
				searchQuery = "";
				items = null;
				if (null != listView) {
					listView.setAdapter(null);
					updateStatusText();
					updateEmptyState();
				}
				break;
			}
			case 85: {
				// Only events whose login matches this channel are handled. The state codes pick
				// the action per list type: moderator and administrator lists reload the current
				// page at once, and blocked, trusted and gagged lists schedule a reload one second
				// later.
				com.seldezo.client.core.packet.AccountInfo ei = (com.seldezo.client.core.packet.AccountInfo) event;
				if (!Contact.namesEqual(ei.getLogin(), channelName)) {
					break;
				}
				int state = ei.getId();
				if (listType == 3) {
					if ((state == 5) || (state == 6)) {
						items = null;
						reloadPage();
					}
				} else if (listType == 4) {
					if ((state == 7) || (state == 8)) {
						items = null;
						reloadPage();
					}
				} else if (listType == 1) {
					if ((state == 1) || (state == 2)) {
						items = null;
						scheduleReload();
					}
				} else if (listType == 2) {
					if ((state == 3) || (state == 4)) {
						items = null;
						scheduleReload();
					}
				} else if (listType == 5) {
					if ((state == 9) || (state == 10)) {
						items = null;
						scheduleReload();
					}
				} else if (listType == 6) {
					// Alert-subscriber lists reload on states 1 or 2. States 5 and 7 set, and 6
					// and 8 clear, bits 2 or 128 on the row named by getPassword(), without any
					// reload.
					switch (state) {
						case 1:
						case 2:
							items = null;
							scheduleReload();
							break;
						case 5:
							updateUserFlags(ei.getPassword(), 2, true);
							break;
						case 7:
							updateUserFlags(ei.getPassword(), 128, true);
							break;
						case 6:
							updateUserFlags(ei.getPassword(), 2, false);
							break;
						case 8:
							updateUserFlags(ei.getPassword(), 128, false);
							break;
					}
				}
				break;
			}
		}
	}

	private void reloadPage() {
		if ((!hasDialog()) || (loading)) {
			return;
		}
		// items was already nulled by the caller, so when this returns early the old page stays
		// gone until the next load.
		if (!SeldezoClientHelper.getClient().isSignedIn()) {
			return;
		}
		// items being null lets search() proceed even when the query and page are unchanged.
		search(pendingQuery, requestedPage);
	}

	private void scheduleReload() {
		// Each call queues another message 1. The first one to run calls search(), which removes
		// the rest, so a burst of events produces a single reload.
		handler.sendMessageDelayed(handler.obtainMessage(1), 1000L);
	}

	private void updateUserFlags(String userName, int flag, boolean isTrustedAlert) {
		List<ItemListAdapter.ListItem> users = items;
		if (null == users) {
			return;
		}
		for (int i = 0; i < users.size(); ++i) {
			ChannelAdminUserItem item = (ChannelAdminUserItem) users.get(i);
			UserListRequest.UserEntry user = item.getUser();
			if ((null != user) && (Contact.namesEqual(user.getName(), userName))) {
				// Only the first row with a matching name is changed, and only the given bit is
				// set or cleared; the other level bits, including the owner bit, are kept.
				user.setLevel(isTrustedAlert ? (user.getLevel() | flag) : (user.getLevel() & ~flag));
				return;
			}
		}
	}

	private void onSearchSubmitted() {
		if ((!hasDialog()) || (loading)) {
			return;
		}
		if (!SeldezoClientHelper.getClient().isSignedIn()) {
			return;
		}
		CharSequence text = searchText.getText();
		// The text is trimmed, so "  bob " and "bob" are the same query. A changed query starts at
		// page 0; the same query reloads the current page only when nothing is shown.
		String query = (text == null ? "" : text).toString().trim();
		boolean newSearch = !query.equals(searchQuery);
		if ((items == null) || newSearch) {
			search(query, newSearch ? 0 : pageIndex);
		}
	}

	private void setLoading(final boolean value) {
		// Calls from other threads re-post themselves to the UI thread, so the views and the
		// loading flag are only touched there.
		if (uiThreadId != Thread.currentThread().getId()) {
			runOnUiThread(() -> {
				setLoading(value);
			});
			return;
		}
		loading = value;
		if (null != listView) {
			listView.setEnabled(!value);
		}
		setToolbarProgress(value);
	}

	private void updateEmptyState() {
		if (null == listView) {
			return;
		}
		boolean isOnline = SeldezoClientHelper.getClient().isSignedIn();
		// "Loaded" requires being signed in, no error and at least one entry in total; in every
		// other case the empty view is shown instead of the list.
		boolean wasLoaded = isOnline && !hasError && (totalCount > 0);
		boolean hasMore = wasLoaded && (null != items) && (totalCount > items.size());
		// Message priority is offline, then error, then no match for a search, then empty.
		// Moderator and administrator lists have no error message. When items is null and there is
		// no query, the text is blank while loading.
		if (!wasLoaded) {
			String msg = "";
			Strings strings = AppGlobals.getNetworkFactory();
			switch (listType) {
				case 1:
					if (!isOnline) {
						msg = strings.getString("blocked_channel_users_offline");
					} else if (hasError) {
						msg = strings.getString("blocked_channel_users_error");
					} else if (0 != searchQuery.length()) {
						msg = strings.getString("blocked_channel_users_search_none");
					} else if (null != items) {
						msg = strings.getString("blocked_channel_users_empty");
					}
					break;
				case 2:
					if (!isOnline) {
						msg = strings.getString("trusted_channel_users_offline");
					} else if (hasError) {
						msg = strings.getString("trusted_channel_users_error");
					} else if (0 != searchQuery.length()) {
						msg = strings.getString("trusted_channel_users_search_none");
					} else if (null != items) {
						msg = strings.getString("trusted_channel_users_empty");
					}
					break;
				case 3:
					if (!isOnline) {
						msg = strings.getString("channel_moderators_offline");
					} else if (0 != searchQuery.length()) {
						msg = strings.getString("channel_moderators_search_none");
					} else if (null != items) {
						msg = strings.getString("channel_moderators_empty");
					}
					break;
				case 4:
					if (!isOnline) {
						msg = strings.getString("channel_administrators_offline");
					} else if (0 != searchQuery.length()) {
						msg = strings.getString("channel_administrators_search_none");
					} else if (null != items) {
						msg = strings.getString("channel_administrators_empty");
					}
					break;
				case 5:
					if (!isOnline) {
						msg = strings.getString("gagged_channel_users_offline");
					} else if (hasError) {
						msg = strings.getString("gagged_channel_users_error");
					} else if (0 != searchQuery.length()) {
						msg = strings.getString("gagged_channel_users_search_none");
					} else if (null != items) {
						msg = strings.getString("gagged_channel_users_empty");
					}
					break;
				case 6:
					if (!isOnline) {
						msg = strings.getString("alert_channel_users_offline");
					} else if (hasError) {
						msg = strings.getString("alert_channel_users_error");
					} else if (0 != searchQuery.length()) {
						msg = strings.getString("alert_channel_users_search_none");
					} else if (null != items) {
						msg = strings.getString("alert_channel_users_empty");
					}
					break;
			}
			emptyView.setText(msg);
		}
		// The search controls follow the sign-in state, which also re-enables the button disabled
		// in onCreate.
		searchText.setEnabled(isOnline);
		searchText.setFocusable(isOnline);
		searchButton.setEnabled(isOnline);
		searchButton.setFocusable(isOnline);
		emptyView.setVisibility(wasLoaded ? View.GONE : View.VISIBLE);
		listView.setVisibility(hasMore ? View.VISIBLE : View.GONE);
		listView.setVisibility(wasLoaded ? View.VISIBLE : View.GONE);
	}

	private void updateStatusText() {
		if (null == listView) {
			return;
		}
		// The status bar shows only when the total exceeds the rows shown. Example: page 1 with 50
		// rows of 120 gives "51 - 100" of "120", previous enabled, and next enabled because 120 >
		// 100.
		boolean moreResults = !hasError && (null != items) && !items.isEmpty() && (totalCount > items.size());
		if (moreResults) {
			String msg = "";
			Strings strings = AppGlobals.getNetworkFactory();
			switch (listType) {
				case 1:
					msg = strings.getString("blocked_channel_users_shown");
					break;
				case 2:
					msg = strings.getString("trusted_channel_users_shown");
					break;
				case 3:
					msg = strings.getString("channel_moderators_shown");
					break;
				case 4:
					msg = strings.getString("channel_administrators_shown");
					break;
				case 5:
					msg = strings.getString("gagged_channel_users_shown");
					break;
				case 6:
					msg = strings.getString("alert_channel_users_shown");
					break;
			}
			String start = NumberFormat.getInstance().format(pageIndex * PAGE_SIZE + 1);
			String end = NumberFormat.getInstance().format(pageIndex * PAGE_SIZE + items.size());
			String shown = start + " - " + end;
			String total = NumberFormat.getInstance().format(totalCount);
			msg = msg.replace("%count%", shown);
			msg = msg.replace("%total%", total);
			statusText.setText(msg);
			previousButton.setEnabled(pageIndex > 0);
			nextButton.setEnabled(totalCount > (pageIndex + 1) * PAGE_SIZE);
		}
		statusWrapper.setVisibility(moreResults ? View.VISIBLE : View.GONE);
	}

	@Override
	public void postToUi(Runnable r) {
		// Posting goes through HandlerPosts with this activity.
		HandlerPosts.post(this, r);
	}

	private void closePopup() {
		if (popupMenu != null) {
			popupMenu.dismiss();
			popupMenu = null;
		}
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
            long id)
	{
		// Every path returns true, so a long press is always consumed, even when no menu opens.
		int p = (int) id;
		if (null == listView) {
			return true;
		}
		ItemListAdapter adapter = ListViews.getBaseAdapter(listView);
		if ((null == adapter) || (p < 0) || (p >= adapter.getCount())) {
			return true;
		}
		closePopup();
		Object obj = adapter.getItem(p);
		if (!(obj instanceof ChannelAdminUserItem)) {
			return true;
		}
		ChannelAdminUserItem item = (ChannelAdminUserItem) obj;
		UserListRequest.UserEntry user = item.getUser();
		if (user == null) {
			return true;
		}
		String userName = user.getName();
		// No menu for a row with an empty name, for the signed-in user's own entry, or for the
		// owner-flagged row (level bit 1).
		if (ImageUtils.isEmpty(userName) || Contact.namesEqual(userName, SeldezoClientHelper.getClient().getOwnUsername()) || ((user.getLevel() & 1) != 0)) {
			return true;
		}
		ArrayList<Counter> options = new ArrayList<>();
		switch (listType) {
			case 1:
				options.add(new Counter(R.id.menu_unblock_user));
				break;
			case 2:
				options.add(new Counter(R.id.menu_rem_trust));
				break;
			case 3:
				options.add(new Counter(R.id.menu_rem_moder));
				break;
			case 4:
				options.add(new Counter(R.id.menu_rem_admin));
				break;
			case 5:
				options.add(new Counter(R.id.menu_rem_gag));
				break;
			case 6:
				// Alert-subscriber rows offer blocking instead of a removal action; every other
				// type offers the single action that removes the user from that list.
				options.add(new Counter(R.id.menu_block_user));
				break;
			default:
				break;
		}
		// closePopup above dismisses any earlier menu before this one replaces it.
		popupMenu = new AdminUserListAdapter(this, true, true, options, userName).showMenu(this, userName, R.layout.menu_check);
		return true;
	}
}
