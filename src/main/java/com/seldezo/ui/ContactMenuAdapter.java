package com.seldezo.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.events.Event;
import app.roster.ChannelWithSettings;
import app.roster.Contact;
import app.roster.UserAction;
import app.session.Counter;
import app.text.TextBuilders;
import app.text2.Strings;
import com.lanrinex.pocid.R;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.platform.App;
import com.seldezo.platform.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Context menu of a contact list row (a user, a channel or an ad-hoc group). items holds
 * Counter-wrapped menu ids and is rebuilt on every getItemCount() call; a chosen item goes to
 * MainActivity.onContactMenuItem.
 */
class ContactMenuAdapter extends ContextMenu {
	ContactMenuAdapter(ContactListController owner, boolean largeItems, boolean shadow, ArrayList items, ContactRow row,
			boolean isChannel, Contact contact, boolean isAdhoc, boolean isUser, MainActivity activity) {
		super(largeItems, shadow);
		this.owner = owner;
		this.items = items;
		this.row = row;
		this.isChannel = isChannel;
		this.contact = contact;
		this.isAdhoc = isAdhoc;
		this.isUser = isUser;
		this.activity = activity;
	}

	final ContactListController owner;
	final ArrayList items;
	final ContactRow row;
	final boolean isChannel;
	final Contact contact;
	final boolean isAdhoc;
	final boolean isUser;
	final MainActivity activity;
	private ItemActions listener;

	@Override
	public void onItemSelected(View view, int index) {
		if ((activity == null) || (index < 0) || (index >= items.size())) {
			return;
		}
		int id = ((Counter)items.get(index)).getValue();
		activity.onContactMenuItem(contact, id, null, null);
	}

	@Override
	public int getItemCount() {
		// The list is rebuilt from scratch, in the order shown.
		items.clear();
		if (ImageUtils.isExternalStorageAvailable() && owner.client.canAccessHistory() && (owner.client.getHistoryManager() != null)) {
			TextBuilders.addWrappedInt(R.id.menu_open_history, items);
		}
		// A contact that has left the contact list gets no contact items.
		Contact current = owner.client.getContacts().find(contact);
		if (current == null) {
			return items.size();
		}
		ContactListController.addFavoriteItem(owner, current, items);
		List<UserAction> actions = current.getActions();
		if (!App.getServiceRegistry().isRestricted() && !actions.contains(UserAction.DEFAULT_CONTACT)) {
			items.add(new Counter(current.isSelectedFlag() ? R.id.menu_clear_default_contact : R.id.menu_set_default_contact));
		}
		if (!owner.client.isAudioEnabled() && !actions.contains(UserAction.MUTE)) {
			items.add(new Counter(current.isMuted() ? R.id.menu_unmute : R.id.menu_mute));
		}
		// Channels and ad-hoc groups offer connect at status 0 and disconnect at status 2 or 6.
		if ((isChannel || isAdhoc) && (current instanceof ChannelWithSettings) && !((ChannelWithSettings)current).hasPermissionOne()) {
			int status = current.getStatus();
			if ((status == 2) || (status == 6)) {
				TextBuilders.addWrappedInt(R.id.menu_disconnect_channel, items);
			} else if ((status == 0) && !((ChannelWithSettings)current).hasPermission32()) {
				TextBuilders.addWrappedInt(R.id.menu_connect_channel, items);
			}
		}
		if (current.canRemove()) {
			TextBuilders.addWrappedInt(R.id.menu_delete_contact, items);
		}
		return items.size();
	}

	@Override
	public boolean isItemEnabled(int index) {
		if ((index < 0) || (index >= items.size())) {
			return false;
		}
		int id = ((Counter)items.get(index)).getValue();
		Contact current = owner.client.getContacts().find(contact);
		if (id == R.id.menu_connect_channel) {
			return owner.client.isOnline() && (current != null) && (current.getStatus() == 0);
		}
		if (id == R.id.menu_disconnect_channel) {
			return owner.client.isOnline() && (current != null) && ((current.getStatus() == 2) || (current.getStatus() == 6));
		}
		if ((id == R.id.menu_delete_contact) || (id == R.id.details_menu_favorite) || (id == R.id.details_menu_unfavorite)) {
			return owner.client.isOnline() && (current != null);
		}
		return true;
	}

	@Override
	public void bindItem(View view, int index) {
		Strings t = App.getNetworkFactory();
		ImageView iconView = (ImageView)view.findViewById(R.id.info_icon);
		TextView textView = (TextView)view.findViewById(R.id.name_text);
		String icon = null;
		String text = null;
		if ((index >= 0) && (index < items.size())) {
			int id = ((Counter)items.get(index)).getValue();
			if (id == R.id.menu_open_history) {
				text = t.getString("menu_show_history");
				icon = "ic_history";
			} else if (id == R.id.details_menu_favorite) {
				text = t.getString("details_menu_favorite");
				icon = "ic_favorite";
			} else if (id == R.id.details_menu_unfavorite) {
				text = t.getString("details_menu_unfavorite");
				icon = "ic_unfavorite";
			} else if (id == R.id.menu_set_default_contact) {
				text = t.getString("menu_set_default_contact");
				icon = "ic_default_set";
			} else if (id == R.id.menu_clear_default_contact) {
				text = t.getString("menu_clear_default_contact");
				icon = "ic_default_remove";
			} else if (id == R.id.menu_mute) {
				text = ContactNames.getMuteMenuText(contact, true);
				icon = "ic_mute_contact";
			} else if (id == R.id.menu_unmute) {
				text = ContactNames.getMuteMenuText(contact, false);
				icon = "ic_speaker_audio";
			} else if (id == R.id.menu_connect_channel) {
				text = ContactNames.getConnectDisconnectText(contact, true);
				icon = "ic_connect_channel";
			} else if (id == R.id.menu_disconnect_channel) {
				text = ContactNames.getConnectDisconnectText(contact, false);
				icon = "ic_connect_channel";
			} else if (id == R.id.menu_delete_contact) {
				text = t.getString(isAdhoc ? "menu_leave_adhoc" : (isChannel ? "menu_delete_channel" : "menu_delete_contact"));
				icon = "ic_delete";
			}
		}
		textView.setText(text);
		iconView.setVisibility(icon == null ? View.GONE : View.VISIBLE);
		IconHelper.setIcon(iconView, icon);
		boolean enabled = isItemEnabled(index);
		iconView.setEnabled(enabled);
		view.setEnabled(enabled);
	}

	@Override
	public void onShown() {
		// Contact list and connection changes rebuild the menu while it is open.
		SeldezoBaseApplication.addListener(listener = new ItemActions() {
			@Override
			public void setData(Event e) {
				int type = e.getType2();
				if ((type == 0) || (type == 1) || (type == 54) ||
					(type == 21) || (type == 22) || (type == 23) || (type == 24)) {
					refreshList();
				} else if ((type == 55) || (type == 100)) {
					refreshItems();
				}
			}
		});
	}

	@Override
	public void onDismissed() {
		owner.dismissDialog(alertDialog);
		SeldezoBaseApplication.removeListener(listener);
		listener = null;
	}
}
