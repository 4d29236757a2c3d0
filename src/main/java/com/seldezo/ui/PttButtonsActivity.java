/*
 * Settings screen listing the configured PTT buttons, rebuilt from the button registry on resume,
 * on certain events and when a Bluetooth address is selected. refreshButtonList builds the adapter
 * items: each button, wrapped for the connected emergency channel when a wrapper is produced,
 * followed by an optional hardware info link. Taps open the link or the button's configuration
 * screen, long presses show a menu for the button, and the floating add button opens the add
 * screen once location permission is granted or has been asked for. The screen is registered as an
 * address handler only between onResume and onPause, and it drops its view references in
 * onDestroy.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanrinex.pocid.R;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.Contact;
import com.seldezo.client.core.Logger;
import com.seldezo.core.Permissions;
import com.seldezo.core.bluetooth.AddressListener;
import com.seldezo.core.bluetooth.ButtonManager;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.cache.IconStyle;
import com.seldezo.platform.App;
import com.seldezo.platform.DeviceInfo;
import com.seldezo.platform.ImageUtils;
import com.seldezo.platform.UrlHelper;
import com.seldezo.platform.buttons.EmergencyButtonWrapper;
import com.seldezo.platform.buttons.HardwarePttButton;
import com.seldezo.ui.viewevents.ViewSizeListener;
import app.events.Event;
import app.roster.ChannelWithSettings;
import app.text2.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen listing the configured hardware push-to-talk buttons.
 */

public class PttButtonsActivity extends SeldezoActivity
	implements AddressListener, ViewSizeListener
{
	public static final int NO_RESULT = 0;

	private FloatingActionButton addButton;
	/**
	 * Stops a second add screen from being started by repeated taps; onResume clears it when the
	 * user comes back.
	 */
	private boolean addPending;
	private LinearLayoutEx floatingButtonsLayout;
	private ListViewEx buttonsList;

	private void openAddButton() {
		if (addPending) {
			return;
		}
		addPending = true;
		startActivity(new Intent(this, AddPttButtonActivity.class));
	}

	/*
	 * Reloads the list of buttons shown in the list view.
	 */
	private void refreshButtonList() {
		// Casts the registry to the platform PttButtonManager, so it must be that type for the
		// list to load.
		List<Contact> buttonList = ((com.seldezo.platform.buttons.PttButtonManager)App.getPttButtons()).getButtons();
		ListAdapter listAdapterInterface = buttonsList.getAdapter();
		// With header or footer views the list wraps the real adapter, which must be unwrapped
		// before the cast.
		if (listAdapterInterface instanceof HeaderViewListAdapter) {
			listAdapterInterface = ((HeaderViewListAdapter)listAdapterInterface).getWrappedAdapter();
		}
		ButtonListAdapter listAdapter = (ButtonListAdapter)listAdapterInterface;
		boolean reset = false;
		// On the first call there is no adapter yet, so a new one is created and attached below
		// instead of being notified.
		if (listAdapter == null) {
			reset = true;
			listAdapter = new ButtonListAdapter();
		}
		// The query tells the info page whether the device has Bluetooth LE and classic Bluetooth,
		// and a source tag is appended after.
		String hardwareInfoUrl = "http://p.example/getandroidbutton?ble=" + DeviceInfo.hasBluetoothLe() + "&bt=" + DeviceInfo.hasBluetooth();
		hardwareInfoUrl = UrlHelper.withSource(hardwareInfoUrl, "ptt_buttons");
		String hardwareInfoText = App.getNetworkFactory().getString("advanced_ptt_hardware_info");
		ChannelWithSettings channel = SeldezoBaseApplication.getInstance().getClient().getEmergency().getConnectedContact();
		boolean channelExists = channel != null;
		// Raw list holding both button items and the link item, since setItems takes both kinds.
		ArrayList sourceList = new ArrayList();
		EmergencyButtonWrapper wrapper = null;
		if (buttonList != null) {
			for (int i = 0; i < buttonList.size(); i++) {
				Contact button = buttonList.get(i);
				// Without a connected emergency channel the wrapper stays null, so every button
				// takes the plain branch.
				if (channelExists) {
					wrapper = EmergencyButtonWrapper.ButtonWrapperFactory.create(button, channel);
				}
				if (wrapper != null) {
					sourceList.add(new ButtonListAdapter.PttButtonItem(wrapper));
				} else if (!(button instanceof HardwarePttButton) || !((HardwarePttButton)button).getEmergencyOnly()) {
					sourceList.add(new ButtonListAdapter.PttButtonItem(button));
				}
			}
		}
		// The info link is always added after the buttons, and only when its localized text is not
		// empty.
		if (!ImageUtils.isEmpty(hardwareInfoText)) {
			sourceList.add(new LinkItem(hardwareInfoText, hardwareInfoUrl));
		}
		listAdapter.setItems(sourceList);
		// Scroll state is saved before the adapter changes and restored after it, so a refresh
		// keeps the list position.
		Parcelable recyclableState = buttonsList.onSaveInstanceState();
		if (reset) {
			buttonsList.setAdapter(listAdapter);
		} else {
			listAdapter.notifyDataSetChanged();
		}
		if (recyclableState != null) {
			buttonsList.onRestoreInstanceState(recyclableState);
		}
		// The list can take focus only when it holds at least one item.
		buttonsList.setFocusable(listAdapter.getCount() > 0);
	}

	@Override
	protected void onStartupComplete() {
		// Fills the list, rebuilds the options menu, then applies the localized title and the add
		// button's accessibility text.
		refreshButtonList();
		supportInvalidateOptionsMenu();
		setTitle(App.getNetworkFactory().getString("options_ptt"));
		// floating action button
		Strings strings = App.getNetworkFactory();
		if (addButton != null) {
			addButton.setContentDescription(strings.getString("advanced_ptt_button_add"));
		}
	}

	@Override
	public void setData(Event event) {
		super.setData(event);
		// Only these event types rebuild the list; all others are left to the base class.
		switch (event.getType2()) {
			case 7:
			case 72:
			case 100:
			case 118:
				refreshButtonList();
				break;
		}
	}

	@Override
	public void onAddressSelected(String address) {
		refreshButtonList();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If inflating the layout throws, the error is logged and the screen closes before any
		// view field is set, which is why later callbacks null-check those fields.
		try {
			setContentView(R.layout.activity_ptt_buttons);
		} catch (Throwable ex) {
			Logger.error("Can't start ptt buttons activity", ex);
			finish();
			return;
		}

		buttonsList = findViewById(R.id.pttButtonsList);
		floatingButtonsLayout = findViewById(R.id.floatingButtons);
		addButton = floatingButtonsLayout.findViewById(R.id.fab);
		buttonsList.setOnItemClickListener(this::onButtonClick);
		buttonsList.setOnItemLongClickListener(this::onButtonLongClick);
		floatingButtonsLayout.setSizeEvents(this);
		addButton.setImageDrawable(IconHelper.loadDrawable("ic_add_lg", IconStyle.WHITE));
		addButton.setOnClickListener(this::onAddClick);
		// Run directly at the end of creation so the list and texts are ready before the first
		// resume refreshes them again.
		onStartupComplete();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Size events are detached and the view fields cleared so neither the listener nor the
		// views outlive the activity.
		ListViews.releaseActivityViews(this);
		if (floatingButtonsLayout != null) {
			floatingButtonsLayout.setSizeEvents(null);
		}

		buttonsList = null;
		floatingButtonsLayout = null;
		addButton = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregisters from the button manager while paused, so onAddressSelected only refreshes
		// the list while the screen is in front.
		ButtonManager buttonManager = App.getAnalyticsTracker();
		if (buttonManager != null) {
			buttonManager.removeHandler(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.getAnalytics().trackScreen("/Settings/PTTButtons", null);
		refreshButtonList();
		supportInvalidateOptionsMenu();
		setTitle(App.getNetworkFactory().getString("options_ptt"));
		// Re-enables the add button after returning from the add screen.
		addPending = false;
		ButtonManager buttonManager = App.getAnalyticsTracker();
		if (buttonManager != null) {
			buttonManager.addHandler(this);
		}
	}

	public void onButtonClick(AdapterView<?> parent, View view, int position, long id) {
		if (position == parent.getCount() - 1) {
			return;
		}
		// Link items open their URL in a browser, and a failure to start one is ignored; button
		// items open the configuration screen keyed by the button id.
		Object item = buttonsList.getAdapter().getItem(position);
		if (item instanceof LinkItem) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(((LinkItem)item).getUrl()));
			try {
				view.getContext().startActivity(browserIntent);
			} catch (Throwable ignored) {
			}
		} else if (item instanceof ButtonListAdapter.PttButtonItem) {
			Contact button = ((ButtonListAdapter.PttButtonItem)item).getButton();
			if (button != null) {
				Intent intent = new Intent(this, PttButtonConfigureActivity.class);
				intent.putExtra("buttonId", button.getId());
				startActivity(intent);
			}
		}
	}

	/**
	 * The final position returns false so default handling goes on; every other row returns true
	 * and consumes the long press even when no menu is shown.
	 */
	public boolean onButtonLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (position == parent.getCount() - 1) {
			return false;
		}
		dismissPopups();

		Object item = buttonsList.getAdapter().getItem(position);
		if (item instanceof ButtonListAdapter.PttButtonItem) {
			Contact button = ((ButtonListAdapter.PttButtonItem)item).getButton();
			if (button != null) {
				PttButtonsAdapter buttonMenu = null;
				ArrayList menuItems = new ArrayList();
				String name = button.getSortKey();
				// The menu adapter is given an empty item list together with the button, and the
				// dialog is shown titled with the button's sort key.
				buttonMenu = new PttButtonsAdapter(this, true, true, menuItems, button);
				currentDialog2 = buttonMenu.showMenu(this, name, R.layout.menu_check);
				return true;
			}
		}
		return true;
	}

	public void onAddClick(View view) {
		// Below Android 10 the coarse location permission is enough, otherwise fine location is
		// needed; with it the add screen opens at once.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && Permissions.hasCoarseLocationPermission()) || Permissions.hasFineLocationPermission()) {
			openAddButton();
		} else if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !Permissions.hasCoarseLocationPermission()) || !Permissions.hasFineLocationPermission()) {
			// With the permission missing, a request is made and its callback opens the add screen
			// only if the activity is still started; if no request could be made, the screen opens
			// right away.
			if (!requestUserAuthentication(false, 192, (requestCode, resultCode) -> {
				if (isStarted()) {
					openAddButton();
				}
			})) {
				openAddButton();
			}
		} else {
			openAddButton();
		}
	}

	@Override
	public void onSizeChanged(View view, int width, int height) {
		ListViewEx list = buttonsList;
		if (list == null) {
			return;
		}
		list.setOverscrollBottom(height);
	}
}
