package com.seldezo.sdk;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lanrinex.pocid.R;
import com.seldezo.core.ContentKind;
import com.seldezo.platform.App;
import com.seldezo.platform.TaskScheduler;
import com.seldezo.platform.Utils;
import com.seldezo.ui.ListViewEx;
import com.seldezo.ui.ViewPagerTabView;
import com.seldezo.ui.SeldezoActivity;
import com.seldezo.ui.SeldezoBaseApplication;
import com.seldezo.ui.SeldezoClientHelper;
import com.seldezo.ui.ContactNavigation;
import com.seldezo.ui.ListViews;
import com.seldezo.ui.ViewPagerTabFactory;
import com.seldezo.ui.ContactNames;
import com.seldezo.ui.ContactRow;
import com.seldezo.ui.WidgetManager;
import com.seldezo.ui.dispatch.GuardedDispatcher;
import com.seldezo.ui.viewpager.ViewPagerTabStrip;
import com.seldezo.ui.viewpager.ViewPagerTitleStrip;

import app.text.TextBuilders;
import app.session.StringUtils;
import app.roster.ChannelWithSettings;
import app.roster.ChannelUser;
import app.roster.Contact;
import app.roster.NetworkProfile;
import app.roster.User;
import app.events.Event;
import app.text2.Strings;

import java.util.ArrayList;

@SuppressLint({ "Registered", "InflateParams" })
public class Activity extends SeldezoActivity implements ViewPagerTitleStrip.PageViewProvider
{
	public static final int DEFAULT_TAB = 0;

	public static void putContactExtras(Intent intent, contact.Contact contact, String channelImageId, ChannelUser connectedUser, ChannelUser user)
	{
		if (contact == null)
		{
			intent.putExtra("CONTACT_NAME", "");
			return;
		}

		Contact item = (Contact)contact;
		int type = item.getType();
		int status = contact.getStatus();
		intent.putExtra("CONTACT_NAME", item.getName());
		intent.putExtra("CONTACT_FULL_NAME", item.getFullName());
		intent.putExtra("CONTACT_DISPLAY_NAME", ContactNames.getContactDisplayNameOrEmpty(item));
		intent.putExtra("CONTACT_STATUS", status);
		intent.putExtra("CONTACT_MUTED", item.isMuted() ? 1 : 0);

		if (type == 0)
		{
			User u = (User)contact;
			intent.putExtra("CONTACT_TITLE", u.getJobTitle());
			if ((item.getFlags() & 0x100000) != 0)
				type = 2;
			intent.putExtra("CONTACT_STATUS_MESSAGE", u.getAuthToken());
		}
		else if (type == 1)
		{
			ChannelWithSettings c = (ChannelWithSettings)contact;
			intent.putExtra("CHANNEL_USERS_COUNT", c.getOnlineCount());
			if (!Utils.isEmpty(channelImageId))
				intent.putExtra("CHANNEL_SUNCHANNEL", channelImageId);
			if (connectedUser != null)
			{
				intent.putExtra("CHANNEL_USER_NAME", connectedUser.getName());
				String connectedUserDisplayName = connectedUser.getDisplayName();
				User cu = SeldezoClientHelper.getClient().getContacts().findUser(connectedUser.getName());
				if (cu != null)
				{
					intent.putExtra("CHANNEL_USER_FULL_NAME", cu.getFullName());
					connectedUserDisplayName = cu.getDisplayName();
				}
				intent.putExtra("CHANNEL_USER_DISPLAY_NAME", connectedUserDisplayName);
				int roles = connectedUser.getRoles();
				if (roles != 0)
					intent.putExtra("CHANNEL_USER_ROLES", roles);
			}
		}
		else if ((type == 3) || (type == 4))
		{
			ChannelWithSettings c = (ChannelWithSettings)contact;
			intent.putExtra("CHANNEL_USERS_COUNT", c.getOnlineCount());
			intent.putExtra("CHANNEL_USERS_TOTAL", c.getSubscribers());
		}
		if (contact instanceof ChannelWithSettings)
		{
			// Author and crosslink info for channel
			if (user != null)
			{
				intent.putExtra("CHANNEL_AUTHOR_NAME", user.getName());
				User cu = SeldezoClientHelper.getClient().getContacts().findUser(user.getName());
				String userDisplayName = user.getDisplayName();
				if (cu != null)
				{
					intent.putExtra("CHANNEL_AUTHOR_FULL_NAME", cu.getFullName());
					intent.putExtra("CHANNEL_AUTHOR_STATUS", cu.getStatus());
					intent.putExtra("CHANNEL_AUTHOR_STATUS_MESSAGE", cu.getAuthToken());
					userDisplayName = cu.getDisplayName();
				}
				intent.putExtra("CHANNEL_AUTHOR_DISPLAY_NAME", userDisplayName);
				NetworkProfile crosslink = user.getLocation();
				if (crosslink != null)
				{
					intent.putExtra("CHANNEL_CROSSLINK", crosslink.getId());
					intent.putExtra("CHANNEL_CROSSLINK_DISPLAY_NAME", crosslink.getDisplayName());
					String crosslinkUserName = user.getDescription();
					if (!Utils.isEmpty(crosslinkUserName))
						intent.putExtra("CHANNEL_CROSSLINK_AUTHOR_NAME", crosslinkUserName);
				}
			}

			{
				// Channel permissions
				ChannelWithSettings channel = (ChannelWithSettings)contact;
				intent.putExtra("CHANNEL_NO_DISCONNECT", channel.hasPermissionOne() ? 1 : 0);
			}
		}
		intent.putExtra("CONTACT_TYPE", type);
	}

	@Override
	protected boolean shouldShowToolbar()
	{
		return (themeMode == THEME_SELDEZO);
	}

	@Override
	protected boolean shouldRegisterVolumeControl()
	{
		return false;
	}

	public void onContactItemClick(AdapterView parent, View view, int pos, long id)
	{
		Tab tab = null;
		if ((parent != null) && (tabs != null))
		{
			for (Tab t : tabs)
			{
				if (t.getListView() == parent)
				{
					tab = t;
					break;
				}
			}
		}
		Contact contact = ListViews.getContactAt(parent, (int)id);
		if ((tab != null) && (contact != null))
		{
			Intent intent = new Intent();
			putContactExtras(intent, contact, null, null, null);
			intent.putExtra("TAB", tab.getKey());
			setResult(RESULT_OK, intent);
			if (!Utils.isEmpty(callbackAction))
			{
				Intent callbackIntent = new Intent(callbackAction);
				putContactExtras(callbackIntent, contact, null, null, null);
				callbackIntent.putExtra("TAB", tab.getKey());
				sendBroadcast(callbackIntent);
			}
			if (widgetId != -1)
			{
				WidgetManager mgr = WidgetManager.getInstance(this);
				mgr.bindContact(this, widgetId, contact);
				mgr.saveWidgetContacts();
				mgr.setTab(SeldezoBaseApplication.getInstance(), tab.getKey());
			}
			resultSet = true;
			finish();
			if (!configuringButton && widgetId == -1)
				TextBuilders.getAppCore().showContact(contact, null, null, ContentKind.None);
		}
	}

	@Override
	protected void onPortraitChanged()
	{
		if (tabs == null)
			return;

		for (Tab t : tabs)
		{
			t.setBusy(false);
			ListViewEx listView = t.getListView();
			if (listView == null)
				continue;
			ContactRow.recycleList(listView);
			listView.setAdapter(null);
		}
		updateListAppearance();
		refreshCurrentTab();
	}

	@Override
	public void refresh()
	{
		super.refresh();
		setupTabs();
	}

	@Override
	protected void onStartupComplete()
	{
		CharSequence title = null;
		if (!Utils.isEmpty(customTitle))
			title = customTitle;
		else if ((tabs != null) && (tabs.size() == 1))
			title = tabs.get(0).getSelectTitle();
		else
		{
			Strings strings = App.getStrings();
			title = strings.getString("select_contact_title");
		}
		setTitle(title);
		if (tabs == null)
			return;
		for (Tab t : tabs)
		{
			t.updateTexts();
		}
		refreshCurrentTab();
	}

	@Override
	public void setData(Event e)
	{
		super.setData(e);
		int msg = e.getType2();
		boolean update = false;
		switch (msg)
		{
			case 1:
			case 7:
			case 22:
			case 23:
			case 69:
			{
				if (tabs != null)
				{
					for (Tab t : tabs)
					{
						t.setBusy(false);
					}
				}
				update = true;
				break;
			}
			case 55:
			case 56:
			{
				if (tabs != null)
				{
					Tab tab;
					int size = tabs.size();
					for (int i = 0; i < size; i++)
					{
						tab = tabs.get(i);
						if (tab.getType() == TYPE_RECENTS)
						{
							tab.setBusy(false);
							update = true;
							break;
						}
					}
				}
				break;
			}
		}
		if (!update)
			return;
		refreshCurrentTab();
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		int theme = THEME_DEFAULT;
		Intent intent = getIntent();
		if (intent != null)
		{
			String themeName = intent.getStringExtra("THEME");
			if (themeName != null)
			{
				themeName = Utils.toUpperChars(themeName);
				switch (themeName)
				{
					case "SELDEZO":
						theme = THEME_SELDEZO;
						break;
					case "LIGHT":
						theme = THEME_LIGHT;
						break;
				}
			}
		}
		themeMode = theme;
		super.onCreate(savedInstanceState);
		if ((intent != null) && (StringUtils.compareNullSafe(Intent.ACTION_PICK, intent.getAction()) == 0))
		{
			String tabsStr = intent.getStringExtra("TABS");
			ArrayList<Tab> tabs = null;
			if (tabsStr != null)
			{
				String[] parts = tabsStr.split(",");
				if (parts != null)
				{
					int tabType = 0;
					Tab tab;
					for (String s : parts)
					{
						tab = Tab.fromTag(s);
						if ((tab == null) || ((tab.getType() & tabType) != 0))
							continue;
						tabType |= tab.getType();
						if (tabs == null)
							tabs = new ArrayList<>();
						tabs.add(tab);
					}
				}
			}
			this.tabs = tabs;
			if (tabs != null)
			{
				setContentView(R.layout.activity_pick_contact);
				needsTabSetup = true;
				resultSet = false;
				callbackAction = null;
				widgetId = intent.getIntExtra("com.seldezo.WIDGET_ID", -1);
				callbackAction = intent.getStringExtra("CALLBACK");
				customTitle = intent.getStringExtra(Intent.EXTRA_TITLE);
				configuringButton = intent.getBooleanExtra("configuringButton", false);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
						WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
				setupTabs();
				return;
			}
		}
		finish();
	}

	@Override
	public void onDestroy()
	{
		Tab t = getSelectedTab();
		if (!resultSet)
		{
			if (!Utils.isEmpty(callbackAction))
			{
				Intent intent = new Intent(callbackAction);
				if (t != null)
					intent.putExtra("TAB", t.getKey());
				sendBroadcast(intent);
			}
			if ((widgetId != -1) && (t != null))
			{
				WidgetManager.getInstance(this).setTab(SeldezoBaseApplication.getInstance(), t.getKey());
			}
		}
		super.onDestroy();
		if (recentsSource != null)
		{
			recentsSource.close();
			recentsSource = null;
		}
		if (usersSource != null)
		{
			usersSource.close();
			usersSource = null;
		}
		if (channelsSource != null)
		{
			channelsSource.close();
			channelsSource = null;
		}
		if (tabStrip != null)
			tabStrip.removeAllViews();
		if (tabHost != null)
			tabHost.clearAllTabs();
		if (tabs != null)
		{
			for (Tab tab : tabs)
			{
				tab.release();
			}
			tabs = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			finish();
			return true;
		}
		return false;
	}

	// PageViewProvider

	@Override
	public View getTabView(int tabIndex)
	{
		ViewPagerTabView v = ViewPagerTabFactory.createTab(this, 0, 0, false);
		if ((tabIndex >= 0) && (tabIndex < tabs.size()))
			tabs.get(tabIndex).setTabView(v);
		return v;
	}

	// Internal

	@Override
	protected boolean shouldShowLaunchDialog()
	{
		return true;
	}

	private void setupTabs()
	{
		Intent intent = getIntent();
		if (!SeldezoBaseApplication.getInstance().isInitialized() || (intent == null) || !hasDialog() || !needsTabSetup)
			return;
		needsTabSetup = false;
		Tab defaultTab = Tab.fromTag(intent.getStringExtra("TAB"));
		int selectIndex = DEFAULT_TAB;
		LayoutInflater inflater = getLayoutInflater();
		AdapterView.OnItemClickListener listener = this::onContactItemClick;
		for (int i = 0, ln = tabs.size(); i < ln; i++)
		{
			Tab t = tabs.get(i);
			t.setContent(inflater.inflate(R.layout.contacts_page, null));
			t.getListView().setOnItemClickListener(listener);
			if ((defaultTab != null) && (defaultTab.getType() == t.getType()))
				selectIndex = i;
		}

		// root
		ViewGroup root = (ViewGroup)findViewById(R.id.root);

		// tab strip
		if (tabs.size() == 1)
		{
			root.addView(tabs.get(0).getContent());
			sendTabResult();
		}
		else
		{
			if (themeMode == THEME_SELDEZO)
			{
				getLayoutInflater().inflate(R.layout.contacts, root);
				tabStrip = (ViewPagerTabStrip)findViewById(R.id.Tabs);
				tabStrip.setTabCreateListener(this);
				tabStrip.setFocusable(false);
			}
			else
			{
				getLayoutInflater().inflate(R.layout.contacts_tabs, root);
				tabHost = (TabHost)findViewById(android.R.id.tabhost);
				tabHost.setup();
				tabHost.setFocusable(false);
				TabHost.TabContentFactory factory = new TextTabContentFactory(this);
				Tab t;
				TabHost.TabSpec spec;
				View tabIndicator;
				View tabIcon;
				TextView tabText;
				for (int i = 0, ln = tabs.size(); i < ln; i++)
				{
					t = tabs.get(i);
					spec = tabHost.newTabSpec("").setIndicator("").setContent(factory);
					tabHost.addTab(spec);
					tabIndicator = tabHost.getTabWidget().getChildAt(i);
					if (tabIndicator == null)
						continue;
					tabIcon = tabIndicator.findViewById(android.R.id.icon);
					if (tabIcon != null)
						tabIcon.setVisibility(View.GONE);
					tabText = (TextView)tabIndicator.findViewById(android.R.id.title);
					if (tabText != null)
					{
						tabText.setGravity(Gravity.CENTER);
						ViewGroup p = (ViewGroup)tabText.getParent();
						p.removeView(tabText);
						p.addView(tabText);
						tabText.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
					}
					t.setTitleView(tabText);
				}
				tabHost.setOnTabChangedListener((s) ->
				{
					selectTab(tabHost.getCurrentTab(), true);
				});
			}

			// pager
			pager = (ViewPager)findViewById(R.id.Pager);
			pager.setOffscreenPageLimit(100);
			pager.setAdapter(new ActivityTabPagerAdapter(this));
		}

		// init
		onStartupComplete();
		updateListAppearance();
		selectTab(selectIndex, false);
		if (pager != null)
		{
			pager.addOnPageChangeListener(new TabPageChangeListener(this));
			sendTabResult();
		}
		refreshCurrentTab();
	}

	private void selectTab(int index, boolean smooth)
	{
		// sync all
		if ((pager != null) && (index != pager.getCurrentItem()))
			pager.setCurrentItem(index, smooth);
		if ((tabStrip != null) && (index != tabStrip.getCheckedId()))
			tabStrip.setCheckedId(index);
		if ((tabHost != null) && (index != tabHost.getCurrentTab()))
			tabHost.setCurrentTab(index);
		refreshCurrentTab();
	}

	final void sendTabResult()
	{
		Intent intent = new Intent();
		Tab tab = getSelectedTab();
		if (tab != null)
			intent.putExtra("TAB", tab.getKey());
		setResult(RESULT_CANCELED, intent);
	}

	final void refreshCurrentTab()
	{
		if (tabs == null)
			return;
		int pos = 0;
		if (pager != null)
			pos = pager.getCurrentItem();
		if ((pos < 0) || (pos >= tabs.size()))
			return;
		Tab tab = tabs.get(pos);
		if (tab.isBusy())
			return;

		// refresh tab
		switch (tab.getType())
		{
			case TYPE_USERS:
				if (usersSource != null)
					usersSource.close();
				usersSource = new GuardedDispatcher(App.getUiRunner(), TaskScheduler.getInstance().getBackgroundRunner());
				ContactNavigation.showMessagesFromList(usersSource, tab.getListView(), tab.getEmptyView(),
					isLightTheme(), true, false,
					null, null, false);
				break;
			case TYPE_CHANNELS:
				if (channelsSource != null)
					channelsSource.close();
				channelsSource = new GuardedDispatcher(App.getUiRunner(), TaskScheduler.getInstance().getBackgroundRunner());
				ContactNavigation.showFromList(channelsSource, tab.getListView(), tab.getEmptyView(),
					isLightTheme(), true, false,
					null, null, false);
				break;
			case TYPE_RECENTS:
				if (recentsSource != null)
					recentsSource.close();
				recentsSource = new GuardedDispatcher(App.getUiRunner(), TaskScheduler.getInstance().getBackgroundRunner());
				ContactNavigation.showMessages(recentsSource, tab.getListView(), tab.getEmptyView(),
					isLightTheme(), true, true,
					null, false);
				break;
		}
		tab.setBusy(true);
	}

	private void updateListAppearance()
	{
		if (themeMode == THEME_SELDEZO)
		{
			Drawable divider = SeldezoBaseApplication.getInstance().createDividerDrawable(false, true, false);
			int dividerHeight = SeldezoBaseApplication.getDividerHeight();
			ListViewEx list;
			for (Tab tab : tabs)
			{
				list = tab.getListView();
				if (list == null)
					continue;
				list.setDivider(divider);
				list.setDividerHeight(dividerHeight);
			}
		}

		boolean land = !isPortrait();
		int top = SeldezoBaseApplication.getOverscrollTop(land);
		int bottom = SeldezoBaseApplication.getOverscrollBottom(land);
		ListViewEx list;
		for (Tab tab : tabs)
		{
			list = tab.getListView();
			if (list == null)
				continue;
			list.setBaseTopOverscroll(top);
			list.setBaseBottomOverscroll(bottom);
		}
	}

	private Tab getSelectedTab()
	{
		if (tabs == null)
			return null;
		if (tabs.size() == 1)
			return tabs.get(0);
		if (pager != null)
		{
			int pos = pager.getCurrentItem();
			if ((pos >= 0) && (pos < tabs.size()))
				return tabs.get(pos);
		}
		return null;
	}

	private final static int TYPE_USERS = 1;
	private final static int TYPE_CHANNELS = 2;
	private final static int TYPE_RECENTS = 4;

	private final static int THEME_SELDEZO = 1;
	private final static int THEME_DEFAULT = 2;
	private final static int THEME_LIGHT = 3;

	static class Tab
	{
		public String getKey()
		{
			return key;
		}

		public ListViewEx getListView()
		{
			if (content == null)
				return null;
			return (ListViewEx)content.findViewById(R.id.contacts_list);
		}

		public CharSequence getSelectTitle()
		{
			Strings strings = App.getStrings();
			return strings.getString(titleKey);
		}

		public TextView getEmptyView()
		{
			if (content == null)
				return null;
			return (TextView)content.findViewById(R.id.contacts_empty);
		}

		public String getTitle()
		{
			Strings strings = App.getStrings();
			return strings.getString(listKey);
		}

		public int getType()
		{
			return type;
		}

		public View getContent()
		{
			return content;
		}

		public boolean isBusy()
		{
			return busy;
		}

		public void release()
		{
			content = null;
			titleView = null;
			tabView = null;
		}

		public void setTitleView(TextView title)
		{
			this.titleView = title;
		}

		public void setTabView(ViewPagerTabView v)
		{
			tabView = v;
			updateLabels();
		}

		public void setBusy(boolean busy)
		{
			this.busy = busy;
		}

		public void setContent(View content)
		{
			this.content = content;
		}

		public void updateTexts()
		{
			updateLabels();
			if (content != null)
			{
				TextView emptyText = (TextView)content.findViewById(R.id.contacts_empty);
				emptyText.setContentDescription("");
				final Strings strings = App.getStrings();
				emptyText.setText(strings.getString(emptyKey));
			}
			busy = false;
		}

		private void updateLabels()
		{
			if (titleView != null)
				titleView.setText(getTitle());
			if (tabView != null)
				tabView.setContent(null, getTitle());
		}

		private Tab(int type, String key)
		{
			this.type = type;
			this.key = key;
		}
		private int type;
		private String key;
		private String listKey;
		private String titleKey;
		private String emptyKey;
		private View content;
		private TextView titleView;
		private ViewPagerTabView tabView;
		private boolean busy;

		public static Tab fromTag(String tagName)
		{
			if (tagName == null)
				return null;
			tagName = tagName.trim();
			tagName = Utils.toUpperChars(tagName);
			Tab tab = null;
			switch (tagName)
			{
				case "CHANNELS":
					tab = new Tab(TYPE_CHANNELS, tagName);
					tab.listKey = "contacts_channels";
					tab.emptyKey = "channels_empty";
					tab.titleKey = "select_contact_channels_title";
					break;
				case "USERS":
					tab = new Tab(TYPE_USERS, tagName);
					tab.listKey = "contacts_users";
					tab.emptyKey = "contacts_empty";
					tab.titleKey = "select_contact_users_title";
					break;
				case "RECENTS":
					tab = new Tab(TYPE_RECENTS, tagName);
					tab.listKey = "recents";
					tab.emptyKey = "recents_empty";
					tab.titleKey = "select_contact_recents_title";
					break;
			}
			return tab;
		}
	}
	ArrayList<Tab> tabs;
	ViewPagerTabStrip tabStrip;
	TabHost tabHost;
	ViewPager pager;
	private String callbackAction;
	private boolean resultSet;
	private int themeMode;
	private int widgetId = -1;
	private String customTitle;
	private boolean configuringButton;
	private boolean needsTabSetup;

	private GuardedDispatcher recentsSource;
	private GuardedDispatcher usersSource;
	private GuardedDispatcher channelsSource;
}
