package com.seldezo.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.MainTab;
import com.seldezo.client.core.packet.StatusFilter;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.input.KeyInputHandler;
import com.seldezo.platform.input.SimulatedPttButton;
import com.seldezo.pttbuttons.ButtonEvent;

import app.dispatch.call.ui.DispatchManager;
import app.events.Event;
import app.history.PendingMessage;
import app.roster.ChannelWithSettings;
import app.roster.ChannelUser;
import app.roster.Contact;
import app.session.StringUtils;
import app.text2.Strings;

import java.util.ArrayList;

/**
 * Talk page of the main screen: the open contact with its talk, users and history tabs. The tabs
 * are the children of the page's flipper, in MainTab order; the history tab is run by a
 * DetailsHistoryController.
 */
public class DetailsView extends LoginPanel {

	public enum ContactMenuMode {
		NORMAL,
		HISTORY,
		HISTORY_SEND_TEXT
	}

	private static final String STATE_TAB = "com.seldezo.details.tab";
	private static final long TIMED_ACTION_DURATION = 10 * 60 * 1000L;

	boolean shown;
	Contact contact;
	private MainTab mode = MainTab.TALK;
	private String title;
	private ViewFlipper flipper;
	private DetailsHistoryController historyController;
	private ChannelUserMenu userMenu;
	private String menuUserName;
	private Options options;
	private Actions actions;
	private DispatchManager dispatch;

	public DetailsView(MainActivity activity, ViewGroup container, ClientCore client, Bundle savedState) {
		super(activity, container, client);
		if (savedState != null) {
			mode = MainTab.fromIndex(savedState.getInt(STATE_TAB, MainTab.toIndex(MainTab.TALK)));
		}
	}

	/**
	 * Finds the page's views; with full set, views found earlier are dropped first.
	 */
	public void initialize(boolean full) {
		if (container == null) {
			return;
		}
		if (full && historyController != null) {
			historyController.release();
			historyController = null;
		}
		flipper = container.findViewById(R.id.details_flipper);
		View history = container.findViewById(R.id.details_history);
		if (historyController == null && history != null) {
			historyController = new DetailsHistoryController(activity, this, client, history);
		}
		View alert = container.findViewById(R.id.details_button_alert);
		if (alert != null) {
			alert.setOnLongClickListener(new AlertButtonLongClickListener(this, activity));
		}
		View image = container.findViewById(R.id.details_button_image);
		if (image != null) {
			image.setOnLongClickListener(new MainLongClickListener(this, activity));
		}
		View emergency = container.findViewById(R.id.details_emergency);
		if (emergency != null) {
			emergency.setOnTouchListener(new EmergencyTouchListener(this, activity));
		}
		AdapterView<?> users = container.findViewById(R.id.details_users_list);
		if (users != null) {
			users.setOnItemLongClickListener(new ItemLongClickForwarder(this));
		}
		View xolo = container.findViewById(R.id.details_button_xolo);
		if (xolo != null) {
			xolo.setOnClickListener(new XoloButtonListener(this, activity));
		}
		View talk = container.findViewById(R.id.details_button);
		if (talk != null) {
			talk.setOnTouchListener(this::onTalkTouch);
			talk.setOnLongClickListener(new PttConfigureLongClickListener(activity));
		}
		ImageButton optionsButton = container.findViewById(R.id.details_button_options);
		if (optionsButton != null && options == null) {
			options = new Options(this, activity.getLayoutInflater().inflate(R.layout.talk_screen_options, null), optionsButton);
		}
		ImageButton actionsButton = container.findViewById(R.id.details_button_actions);
		if (actionsButton != null && actions == null) {
			actions = new Actions(this, activity.getLayoutInflater().inflate(R.layout.talk_screen_actions, null), actionsButton);
		}
		ViewGroup banner = container.findViewById(R.id.dispatch_banner_frame);
		if (banner != null && actions != null && flipper != null && dispatch == null) {
			// A dispatch channel's queue shows in the talk tab; the caller's banner and the dispatcher's active call
			// cover the frame's row (the contact's options, actions and connect buttons).
			dispatch = new DispatchManager(AppGlobals.getStatsLazy().getValue(), activity, actions,
					(ViewGroup) flipper.getChildAt(MainTab.toIndex(MainTab.TALK)), banner, banner.getChildAt(0));
		}
		setClick(R.id.details_button_connect, v -> activity.onContactMenuItem(contact, R.id.menu_connect_channel, null, null));
		setClick(R.id.details_button_disconnect, v -> activity.onContactMenuItem(contact, R.id.menu_disconnect_channel, null, null));
		setClick(R.id.details_button_replay, v -> AppGlobals.getMessageManager().block(contact));
		View exitEmergency = container.findViewById(R.id.details_exit_emergency_button);
		if (exitEmergency instanceof TextView) {
			exitEmergency.setOnClickListener(new MainExitClickListener(activity));
			((TextView) exitEmergency).setText(AppGlobals.getNetworkFactory().getString("emergency_mode_exit"));
		}
		TextView sendingEmergency = container.findViewById(R.id.details_sending_emergency_text);
		if (sendingEmergency != null) {
			sendingEmergency.setText(AppGlobals.getNetworkFactory().getString("details_sending_emergency"));
		}
		updateButtons();
		showTab(mode);
	}

	private void setClick(int id, View.OnClickListener listener) {
		View view = container.findViewById(id);
		if (view != null) {
			view.setOnClickListener(listener);
		}
	}

	/**
	 * The talk button presses the screen PTT key while it is touched, through the key path that a
	 * hardware button takes; the touch is consumed, so holding it to talk opens no long-press screen.
	 */
	private boolean onTalkTouch(View view, MotionEvent event) {
		int action = event.getActionMasked();
		KeyInputHandler keys = Analytics.getKeyInputHandler();
		if (keys != null && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			if (dispatch != null) {
				dispatch.setButtonPressed(action == MotionEvent.ACTION_DOWN);
			}
			ButtonEvent.State state = (action == MotionEvent.ACTION_DOWN) ? ButtonEvent.State.PRESSED : ButtonEvent.State.RELEASED;
			keys.dispatchButtonEvent(new SimulatedPttButton(AppGlobals.getPttButtons().getDefaultKey(), state, 0), null);
		}
		return true;
	}

	/**
	 * Connect or disconnect as the open channel's state allows, the talk button activated while a
	 * message goes out, and the own emergency's text and exit button while it is active.
	 */
	private void updateButtons() {
		if (container == null) {
			return;
		}
		View talk = container.findViewById(R.id.details_button);
		if (talk != null) {
			talk.setActivated(client.getAudio().getOutgoingMessage() != null);
		}
		boolean channel = contact instanceof ChannelWithSettings;
		setVisible(R.id.details_button_connect, channel && !contact.isConnected());
		setVisible(R.id.details_button_disconnect, channel && contact.isConnected());
		boolean emergency = client.getEmergency() != null && client.getEmergency().isActive();
		setVisible(R.id.details_sending_emergency_text, emergency);
		setVisible(R.id.details_exit_emergency_button, emergency);
	}

	private void setVisible(int id, boolean value) {
		View view = container.findViewById(id);
		if (view != null) {
			view.setVisibility(value ? View.VISIBLE : View.GONE);
		}
	}

	private void showTab(MainTab tab) {
		mode = tab;
		if (flipper != null && flipper.getDisplayedChild() != MainTab.toIndex(tab)) {
			flipper.setDisplayedChild(MainTab.toIndex(tab));
		}
		if (shown) {
			client.setVisibleTab(tab);
		}
		notifyActivity();
	}

	public void showTalk() {
		showTab(MainTab.TALK);
	}

	public void showUsers() {
		showTab(MainTab.USERS);
	}

	public void showHistory() {
		showTab(MainTab.HISTORY);
	}

	public MainTab getMode() {
		return mode;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The page is at its top level while the talk tab shows.
	 */
	public boolean isTopLevel() {
		return mode == MainTab.TALK;
	}

	/**
	 * Opens the history tab of the contact, or the talk tab with none; sendText puts the focus on
	 * the text field.
	 */
	public void prepare(Contact historyContact, boolean sendText) {
		if (historyContact != null && historyController != null) {
			historyController.setContact(historyContact, sendText);
		}
		showTab(historyContact != null ? MainTab.HISTORY : MainTab.TALK);
	}

	public void setContact(Contact value) {
		contact = value;
		applyString(value != null ? ContactNames.getNameOrDefault(value) : null);
		if (historyController != null) {
			historyController.setContact(value, false);
		}
		updateButtons();
		if (dispatch != null) {
			dispatch.updatePresenter(true);
		}
	}

	/**
	 * After a contact change, the page takes the contact list's current instance of its contact.
	 */
	void refreshContactAfterChange() {
		if (contact == null || client == null || client.getContacts() == null) {
			return;
		}
		Contact current = client.getContacts().findContact(contact);
		if (current != null && current != contact) {
			setContact(current);
		}
	}

	/**
	 * Enables the alert button of the talk tab while an alert can be sent to the contact.
	 */
	void alertButton() {
		View alert = container != null ? container.findViewById(R.id.details_button_alert) : null;
		if (alert != null) {
			alert.setEnabled(SeldezoActivity.canSendAlert(contact, null, null, false, false));
		}
	}

	public void applyString(String name) {
		title = name;
		notifyActivity();
	}

	void onDialogClosed(Dialog dialog) {
		dismissDialog(dialog);
	}

	public void onSendImageMenu(MainActivity mainActivity, View view) {
		if (contact != null) {
			mainActivity.onContactMenuItem(contact, R.id.menu_send_image, null, null);
		}
	}

	public void onAlertLongClick(MainActivity mainActivity, View view) {
		if (contact != null) {
			mainActivity.onContactMenuItem(contact, R.id.menu_send_alert, null, null);
		}
	}

	public void onAudioDeviceChanged(MainActivity mainActivity) {
		if (mainActivity == activity) {
			notifyActivity();
		}
	}

	/**
	 * Shows the actions on a user of the open channel.
	 */
	void showUserMenu(Contact user) {
		if (user == null || activity == null) {
			return;
		}
		menuUserName = user.getName();
		userMenu = new ChannelUserMenu(this, true, true, new ArrayList(), user, 0, activity);
		setDialog(userMenu.showMenu(activity, ContactNames.getNameOrDefault(user), R.layout.menu_check));
	}

	/**
	 * A long press on a row of the users tab opens the actions on that user.
	 */
	public void onUserItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Contact user = ListViews.getContactAt(parent, position);
		showUserMenu(user);
	}

	private String channelName() {
		return contact != null ? contact.getName() : null;
	}

	/**
	 * An entry of the actions menu on the open contact (item): the contact menu's action of the same
	 * meaning, or the channel's command on the user that the entry names (user, the channel's
	 * selected user; last, its last talker; sender, the one whose audio mutes).
	 */
	void onAction(int id, Contact item, ChannelUser user, ChannelUser last, ChannelUser sender) {
		int[][] same = {{R.id.details_menu_send_alert, R.id.menu_send_alert}, {R.id.details_menu_send_location, R.id.menu_send_location},
				{R.id.details_menu_invite, R.id.menu_channel_invite}, {R.id.details_menu_disconnect, R.id.menu_disconnect_channel},
				{R.id.details_menu_leave, R.id.menu_delete_contact}, {R.id.details_menu_mute, item.isMuted() ? R.id.menu_unmute : R.id.menu_mute},
				{R.id.details_menu_favorite, R.id.details_menu_favorite}, {R.id.details_menu_unfavorite, R.id.details_menu_unfavorite},
				{R.id.details_menu_set_default_contact, R.id.menu_set_default_contact},
				{R.id.details_menu_clear_default_contact, R.id.menu_clear_default_contact}};
		for (int[] entry : same) {
			if (id == entry[0]) {
				activity.onContactMenuItem(item, entry[1], null, null);
				return;
			}
		}
		if (id == R.id.details_menu_rename) {
			showRename(item);
			return;
		}
		boolean onLast = id == R.id.details_menu_trust_last || id == R.id.details_menu_block_last || id == R.id.details_menu_block_time_last
				|| id == R.id.details_menu_gag_last || id == R.id.details_menu_gag_time_last || id == R.id.details_menu_ungag_last
				|| id == R.id.details_menu_kick_last;
		ChannelUser target = onLast ? last : (id == R.id.details_menu_mute_channel_sender ? sender : user);
		if (target == null) {
			return;
		}
		String name = target.getName();
		if (id == R.id.details_menu_add_trust || id == R.id.details_menu_trust_last) {
			trustUser(name);
		} else if (id == R.id.details_menu_block || id == R.id.details_menu_block_last) {
			blockUser(name, 0L);
		} else if (id == R.id.details_menu_block_time || id == R.id.details_menu_block_time_last) {
			blockUser(name, TIMED_ACTION_DURATION);
		} else if (id == R.id.details_menu_gag || id == R.id.details_menu_gag_last) {
			gagUser(name, 0L);
		} else if (id == R.id.details_menu_gag_time || id == R.id.details_menu_gag_time_last) {
			gagUser(name, TIMED_ACTION_DURATION);
		} else if (id == R.id.details_menu_ungag || id == R.id.details_menu_ungag_last) {
			ungagUser(name);
		} else if (id == R.id.details_menu_kick || id == R.id.details_menu_kick_last) {
			kickUser(name);
		} else if (id == R.id.details_menu_mute_channel_sender) {
			// As the user menu words it: a muted sender is offered the unmute.
			if (client.isContactOnline(name)) {
				unmuteUserAudio(this, name);
			} else {
				muteUserAudio(this, name);
			}
		}
	}

	/** The actions menu's rename: a dialog asks for the new name, which RenameConfirmListener applies. */
	private void showRename(Contact item) {
		View content = activity.getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
		ClearButtonEditText edit = content.findViewById(R.id.edit);
		edit.setText(ContactNames.getNameOrDefault(item));
		Strings strings = AppGlobals.getNetworkFactory();
		String title = item.getType() == 4 ? "menu_rename_adhoc" : (item.getType() == 1 ? "menu_rename_channel" : "menu_rename_contact");
		BaseDialog dialog = new BaseDialog(false, true, true);
		setDialog(dialog.createDialogWithView(activity, strings.getString(title), content, false));
		dialog.setPositiveButton(strings.getString("button_ok"), new RenameConfirmListener(client, edit, item.getType(), item, dialog));
		dialog.setNegativeButton(strings.getString("button_cancel"), new EditTextConfirmListener(edit, dialog));
		dialog.showDialog();
	}

	public void blockUser(String name, long duration) {
		client.blockUser(channelName(), name, duration);
	}

	public void gagUser(String name, long duration) {
		client.muteUser(channelName(), name, duration);
	}

	public void ungagUser(String name) {
		client.postUnmuteUser(channelName(), name);
	}

	public void kickUser(String name) {
		client.kickUser(channelName(), name);
	}

	public void trustUser(String name) {
		client.trustUser(channelName(), name);
	}

	/** Menu "add to contacts". */
	static void addUserToContacts(DetailsView view, String name) {
		view.client.addContact(name);
	}

	/** Menu "remove trusted". */
	static void removeUserTrust(DetailsView view, String name) {
		view.client.postTrustRemoval(view.channelName(), name);
	}

	/** Menu "add moderator". */
	static void addUserModerator(DetailsView view, String name) {
		view.client.addModerator(view.channelName(), name);
	}

	/** Menu "remove moderator". */
	static void removeUserModerator(DetailsView view, String name) {
		view.client.removeModerator(view.channelName(), name);
	}

	/** Menu "add administrator". */
	static void addUserAdmin(DetailsView view, String name) {
		view.client.addAdmin(view.channelName(), name);
	}

	/** Menu "remove administrator". */
	static void removeUserAdmin(DetailsView view, String name) {
		view.client.postAdminRemoval(view.channelName(), name);
	}

	/** Menu "report user". */
	static void reportUser(DetailsView view, String name) {
		if (view.activity != null) {
			Intent intent = new Intent(view.activity, ReportActivity.class);
			intent.putExtra("type", view.channelName() != null ? "channel_user" : "user");
			intent.putExtra("user", name);
			intent.putExtra("channel", view.channelName());
			view.activity.startActivity(intent);
		}
	}

	/** Menu "mute user": mutes the user's audio on this device. */
	static void muteUserAudio(DetailsView view, String name) {
		view.client.setContactOnline(name, true);
	}

	/** Menu "unmute user". */
	static void unmuteUserAudio(DetailsView view, String name) {
		view.client.setContactOnline(name, false);
	}

	/** The clock button of the block row: a timed block of the menu's user. */
	static void blockMenuUserTimed(DetailsView view, int mode) {
		if (view.menuUserName != null) {
			view.blockUser(view.menuUserName, TIMED_ACTION_DURATION);
		}
	}

	/** The clock button of the gag row: a timed gag of the menu's user. */
	static void gagMenuUserTimed(DetailsView view, int mode) {
		if (view.menuUserName != null) {
			view.gagUser(view.menuUserName, TIMED_ACTION_DURATION);
		}
	}

	public void saveState(Bundle outState) {
		outState.putInt(STATE_TAB, MainTab.toIndex(mode));
	}

	@Override
	public boolean canClose() {
		return isTopLevel();
	}

	@Override
	public boolean canGoBack() {
		return !isTopLevel();
	}

	/**
	 * Back from a tab goes to the talk tab; from the talk tab it closes the page (canClose): the
	 * cleared selection brings the lists back (MainActivity.updatePages).
	 */
	public boolean onBack() {
		if (isTopLevel()) {
			client.setSelectedContact(null, null, null);
			return true;
		}
		showTalk();
		return true;
	}

	/**
	 * The talk page is below the lists, so the up arrow (which calls onBack) shows on each of its tabs.
	 */
	@Override
	public boolean showsHomeUp() {
		return true;
	}

	@Override
	public Contact getContact() {
		return contact;
	}

	@Override
	public boolean isEnabled() {
		return contact != null;
	}

	@Override
	public boolean isLoading() {
		return false;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * The menu entries of the open channel's user lists that its role allows.
	 */
	@Override
	public void onContactsChanged(ArrayList<AppBarItem> entries) {
		if (!(contact instanceof ChannelWithSettings)) {
			return;
		}
		ChannelWithSettings channel = (ChannelWithSettings) contact;
		Strings strings = AppGlobals.getNetworkFactory();
		if (channel.canManageUsers()) {
			entries.add(new AppBarItem(R.id.details_menu_blocked, StringUtils.replaceAll(strings.getString("blocked_channel_users"), "%channel%", channel.getName()), 0, null, null));
			entries.add(new AppBarItem(R.id.details_menu_trusts, StringUtils.replaceAll(strings.getString("trusted_channel_users"), "%channel%", channel.getName()), 0, null, null));
			entries.add(new AppBarItem(R.id.details_menu_gagged, StringUtils.replaceAll(strings.getString("gagged_channel_users"), "%channel%", channel.getName()), 0, null, null));
		}
		if (channel.canManageModerators()) {
			entries.add(new AppBarItem(R.id.details_menu_moders, strings.getString("moderators"), 0, null, null));
		}
		if (channel.canManageAdministrators()) {
			entries.add(new AppBarItem(R.id.details_menu_admins, strings.getString("administrators"), 0, null, null));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return activity != null && contact != null && activity.onContactMenuItem(contact, item.getItemId(), null, null);
	}

	@Override
	protected void onDestroy() {
		if (historyController != null) {
			historyController.release();
			historyController = null;
		}
		if (userMenu != null) {
			userMenu.dismissDialog();
			userMenu = null;
		}
		if (options != null) {
			options.destroy();
			options = null;
		}
		if (actions != null) {
			actions.destroy();
			actions = null;
		}
		dispatch = null;
		flipper = null;
	}

	@Override
	public void onDetach() {
		shown = false;
	}

	@Override
	public void onFocusChanged(boolean focused) {
	}

	@Override
	public void onHide() {
		shown = false;
		client.setVisibleTab(null);
	}

	@Override
	public void onInit() {
		initialize(false);
	}

	@Override
	public void onLocalize() {
		notifyActivity();
	}

	@Override
	public void onNavigation(Event event) {
		// 43 (HistoryUpdateEvent): history items were added, changed or removed.
		if (event.getType2() == 43) {
			onRefresh();
		}
		// 7 (StatusFilter): contacts changed; the title follows a rename of the page's contact.
		if (event.getType2() == 7 && ((StatusFilter) event).contains(contact)) {
			applyString(ContactNames.getNameOrDefault(contact));
			// The contact's calls may have changed.
			if (dispatch != null) {
				dispatch.updatePresenter(false);
			}
		}
		// 110: a message started playing; one of a queued call brings that call to the front.
		if (event.getType2() == 110 && dispatch != null && dispatch.handleMessage(client.getAudio().getHistory())) {
			dispatch.updatePresenter(false);
		}
		if (options != null) {
			options.handleEvent(event);
		}
		if (actions != null) {
			actions.handleEvent(event);
		}
		updateButtons();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int[] lists = {R.id.details_menu_blocked, R.id.details_menu_trusts, R.id.details_menu_moders, R.id.details_menu_admins, R.id.details_menu_gagged};
		for (int type = 1; type <= lists.length; type++) {
			if (item.getItemId() == lists[type - 1] && contact != null) {
				MainActivity.openChannelAdminUsers(activity, contact.getName(), type);
				return true;
			}
		}
		return onContextItemSelected(item);
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onRefresh() {
		if (historyController != null) {
			historyController.onRefresh();
		}
	}

	@Override
	public void onReset() {
		setContact(null);
		showTalk();
	}

	@Override
	public void onSetup() {
		initialize(true);
	}

	@Override
	public void onShow() {
		shown = true;
		client.setVisibleTab(mode);
	}

	@Override
	public void onSignOut() {
		onReset();
	}

	@Override
	public void onStart() {
	}

	@Override
	public void reload(boolean full) {
		if (full) {
			initialize(true);
		}
		onRefresh();
	}

	@Override
	public void setVisible(boolean value) {
		visible = value;
	}

	@Override
	public void clear() {
		onDestroy();
		super.clear();
	}

	/**
	 * The talk page's options popup (the contact's volume; a channel's images, alerts and texts),
	 * opened by the options button, for the open contact; the page picks no advanced user.
	 */
	private static final class Options extends TalkScreenOptions {
		private final DetailsView page;

		Options(DetailsView page, View content, ImageButton button) {
			super(button, content, button);
			this.page = page;
		}

		@Override
		protected Contact getItem() {
			return page.contact;
		}

		@Override
		protected ChannelUser getDefaultContact() {
			return null;
		}

		@Override
		protected ChannelUser getAdvancedUser() {
			return null;
		}

		@Override
		protected boolean canShowPopup() {
			return page.contact != null;
		}

		@Override
		protected void onShown() {
		}

		@Override
		protected void onDismiss() {
		}

		@Override
		protected void onMenuAction(int actionId, Contact item, String alias, ChannelUser currentContact, ChannelUser mainContact,
				ChannelUser alternateContact, PendingMessage currentStream) {
		}

		@Override
		protected void showToast(String text) {
			page.activity.showToast(text);
		}
	}

	/**
	 * The talk page's actions menu (send an alert or the location, rename, invite, mute, the
	 * channel's moderation of its users, leave, default contact), opened by the actions button, for
	 * the open contact; an entry closes it and acts (onAction).
	 */
	private static final class Actions extends ContactActionsMenu {
		private final DetailsView page;

		Actions(DetailsView page, View content, ImageButton button) {
			super(button, content, button);
			this.page = page;
			// The closed menu's mark from the start, as each close leaves it.
			button.setImageDrawable(getIcon(false));
		}

		@Override
		protected Contact getItem() {
			return page.contact;
		}

		@Override
		protected ChannelUser getDefaultContact() {
			return null;
		}

		@Override
		protected boolean canShowPopup() {
			return page.contact != null;
		}

		@Override
		protected void onShown() {
		}

		@Override
		protected void onDismiss() {
		}

		@Override
		protected void onMenuAction(int actionId, Contact item, String alias, ChannelUser currentContact, ChannelUser mainContact,
				ChannelUser alternateContact, PendingMessage currentStream) {
			ChannelUser sender = PopupMenuBase.pickContact(item, this.mainContact, this.secondaryContact);
			setExpanded(false, true, false);
			if (actionId == R.id.menu_vote_up || actionId == R.id.menu_vote_down) {
				// Rate the last talker: a vote on his message that the channel played (the stream).
				page.activity.adjustContactVolume(item, currentStream, actionId == R.id.menu_vote_up);
			} else if (item != null) {
				page.onAction(actionId, item, currentContact, alternateContact, sender);
			}
		}
	}
}
