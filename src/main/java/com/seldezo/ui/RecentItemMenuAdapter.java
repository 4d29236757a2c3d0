/*
 * Context menu for one contact-list entry, built from the contact, the list type and an optional
 * chat item. getItemCount rebuilds the shared items list of menu ids from live client state.
 * isItemEnabled, bindItem and onItemSelected all index into the list the last rebuild produced,
 * and read each element back as a Counter. While shown, an application event listener refreshes
 * the menu, and onDismissed unregisters it.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.item.ChatItem;
import app.roster.ChannelWithSettings;
import app.roster.Contact;
import app.roster.UserAction;
import app.events.Event;
import app.session.Counter;
import app.text2.Strings;
import app.text.TextBuilders;

import com.lanrinex.pocid.R;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.platform.App;
import com.seldezo.platform.ImageUtils;
import com.seldezo.ui.favorites.FavoritesFeatureImpl;

import java.util.ArrayList;
import java.util.List;

class RecentItemMenuAdapter extends ContextMenu {
	RecentItemMenuAdapter(ContactListController owner, boolean largeItems, boolean shadow, ArrayList items, Contact contact, int listType, ChatItem entry) {
		super(largeItems, shadow);
		this.owner = owner;
		this.items = items;
		this.contact = contact;
		this.listType = listType;
		this.entry = entry;
	}

	final ContactListController owner;
	final int listType;
	final Contact contact;
	/**
	 * May be null. In that case no alert, location or text-message items are offered, and the copy
	 * branches do nothing.
	 */
	final ChatItem entry;

	@Override
	public void onItemSelected(View view, int index) {
		MainActivity activity = owner.activity;
		// Ignores indexes outside the last built list and controllers without an activity.
		if ((activity == null) || (index < 0) || (index >= items.size())) {
			return;
		}
        // The R.id value held by the Counter, not the position, decides the action.
        int id = ((Counter)items.get(index)).getValue();
		// The three copy ids are handled the same way: only an entry with non-empty text reaches
		// the toast call.
		if (id == R.id.menu_recents_copy_alert) {
			if (entry != null) {
				String s = entry.getText();
				if (!ImageUtils.isEmpty(s)) {
					TextBuilders.showToast("error_unknown", activity);
				}
			}
		}
        else if (id == R.id.menu_recents_copy_location) {
			if (entry != null) {
				String s = entry.getText();
				if (!ImageUtils.isEmpty(s)) {
					TextBuilders.showToast("error_unknown", activity);
				}
			}
		}
        else if (id == R.id.menu_recents_open_location) {
			ListViews.pickMap(activity, contact, null, entry, true);
		}
        else if (id == R.id.menu_recents_copy_text_message) {
			if (entry != null) {
				String s = entry.getText();
				if (!ImageUtils.isEmpty(s)) {
					TextBuilders.showToast("error_unknown", activity);
				}
			}
		}
		else if (id == R.id.menu_delete_contact) {
			activity.onContactMenuItem(contact, id, null, null);
		}
		else if (id == R.id.menu_recents_delete) {
			owner.client.reportLastSeen(contact);
		}
		else {
			activity.onContactMenuItem(contact, id, null, null);
		}
	}

	@Override
	public int getItemCount() {
		// Cleared and refilled on every call, so the menu follows the client's current state; the
		// order of the adds is the display order.
		items.clear();
		if (ImageUtils.isExternalStorageAvailable() && owner.client.canAccessHistory() && (owner.client.getHistory() != null)) {
			TextBuilders.addWrappedInt(R.id.menu_open_history, items);
		}
		// The contact is looked up again in the client's list. If it is gone, the favorite,
		// default, mute and channel items are left out.
		Contact recent = owner.client.getContacts().find(contact);
		if (recent != null) {
			ContactListController.addFavoriteItem(owner, recent, items);

            List<UserAction> actions = recent.getActions();
			// Offers either set or clear, picked by the selected flag. A contact whose actions
			// include DEFAULT_CONTACT gets neither.
			if (!App.getServiceRegistry().isRestricted() && !actions.contains(UserAction.DEFAULT_CONTACT)) {
				items.add(new Counter(recent.isSelectedFlag() ? R.id.menu_clear_default_contact : R.id.menu_set_default_contact));
			}
			// Offered only while client audio is off; isMuted picks unmute over mute.
			if (!owner.client.isAudioEnabled() && !actions.contains(UserAction.MUTE)) {
				items.add(new Counter(recent.isMuted() ? R.id.menu_unmute : R.id.menu_mute));
			}

            int status = recent.getStatus();
			// For list types 1, 3 and 4 the contact is cast to ChannelWithSettings; any other contact type
			// there throws ClassCastException.
			if ((listType == 1) || (listType == 3) || (listType == 4)) {
				// Example: a channel without permission one gets disconnect at status 2. At status
				// 0 it gets connect, unless it has permission 32. Any other status gets neither.
				if (!((ChannelWithSettings) contact).hasPermissionOne()) {
					if ((status == 2) || (status == 6)) {
						TextBuilders.addWrappedInt(R.id.menu_disconnect_channel, items);
					}
					else if ((status == 0)&& !((ChannelWithSettings) contact).hasPermission32()) {
						TextBuilders.addWrappedInt(R.id.menu_connect_channel, items);
					}
				}
			}
		}
		
		// Entry types 2, 512 and 4096 add, in turn, copy alert; open location plus copy location;
		// and copy text message. Every copy item needs non-empty text.
		if ((entry != null) && (entry.getType() == 2)) {
        	if (!ImageUtils.isEmpty(entry.getText())) {
				TextBuilders.addWrappedInt(R.id.menu_recents_copy_alert, items);
			}
		}
		else if ((entry != null) && (entry.getType() == 512)) {
			TextBuilders.addWrappedInt(R.id.menu_recents_open_location, items);
			if (!ImageUtils.isEmpty(entry.getText())) {
				TextBuilders.addWrappedInt(R.id.menu_recents_copy_location, items);
			}
        }
		else if ((entry != null) && (entry.getType() == 4096)) {
			if (!ImageUtils.isEmpty(entry.getText())) {
				TextBuilders.addWrappedInt(R.id.menu_recents_copy_text_message, items);
			}
		}

		// ad-hoc
		if ((recent != null) && (listType == 4)) {
			TextBuilders.addWrappedInt(R.id.menu_delete_contact, items);
		}

		// recents
		if ((listType != 4) || (recent == null)) {
			TextBuilders.addWrappedInt(R.id.menu_recents_delete, items);
		}

		return items.size();
	}

	@Override
	public boolean isItemEnabled(int index) {
		if ((index < 0) || (index >= items.size())) {
			return false;
		}
        int id = ((Counter)items.get(index)).getValue();
		// Enabled state is recomputed on each call from the live contact lookup and online state,
		// not cached from getItemCount.
		Contact recent = owner.client.getContacts().find(contact);
		// Favorite and unfavorite share one rule: client online, contact still present and not
		// inactive, and accepted by FavoritesFeatureImpl.canAdd.
		if (id == R.id.details_menu_favorite) {
			return owner.client.isOnline() && (recent != null) && !recent.isInactive() && FavoritesFeatureImpl.INSTANCE.canAdd(recent);
		}
		if (id == R.id.details_menu_unfavorite) {
			return owner.client.isOnline() && (recent != null) && !recent.isInactive() && FavoritesFeatureImpl.INSTANCE.canAdd(recent);
		}
		if (id == R.id.menu_connect_channel) {
			// Connect is enabled only at status 0, disconnect at status 2 or 6 (connecting).
			return owner.client.isOnline() && (recent != null) && !recent.isInactive() && (recent.getStatus() == 0);
		}
		if (id == R.id.menu_disconnect_channel) {
			return owner.client.isOnline() && (recent != null) && !recent.isInactive() && ((recent.getStatus() == 2) || (recent.getStatus() == 6));
		}
		// Leaving an ad-hoc group needs only an online client and a present contact; an inactive
		// contact still qualifies.
		if (id == R.id.menu_delete_contact) {
			return owner.client.isOnline() && (recent != null);
		}
		// Ids not tested above, such as history or mute, are always enabled.
		return true;
	}

	@Override
	public void bindItem(View view, int index) {
        Strings t = App.getNetworkFactory();
		ImageView iconView = (ImageView)view.findViewById(R.id.info_icon);
		TextView textView = (TextView)view.findViewById(R.id.name_text);
        // Both stay null for an unknown id or an out-of-range index. The row then gets null text
        // and its icon is hidden.
        String icon = null;
        String text = null;
		if ((index >= 0) && (index < items.size())) {
            int id = ((Counter)items.get(index)).getValue();
			if (id == R.id.menu_open_history) {
				text = t.getString("menu_show_history");
				icon = "ic_history";
			}
			else if (id == R.id.details_menu_favorite) {
				text = t.getString("details_menu_favorite");
				icon = "ic_favorite";
			}
			else if (id == R.id.details_menu_unfavorite) {
				text = t.getString("details_menu_unfavorite");
				icon = "ic_unfavorite";
			}
			else if (id == R.id.menu_set_default_contact) {
				text = t.getString("menu_set_default_contact");
				icon = "ic_default_set";
			}
			else if (id == R.id.menu_clear_default_contact) {
				text = t.getString("menu_clear_default_contact");
				icon = "ic_default_remove";
			}
			else if (id == R.id.menu_disconnect_channel) {
				text = ContactNames.getConnectDisconnectText(contact, false);
				icon = "ic_connect_channel";
			}
			else if (id == R.id.menu_connect_channel) {
				text = ContactNames.getConnectDisconnectText(contact, true);
				icon = "ic_connect_channel";
			}
			else if (id == R.id.menu_recents_copy_alert) {
				text = t.getString("menu_recents_copy_alert");
				icon = "ic_copy";
			}
			else if (id == R.id.menu_recents_copy_location) {
				text = t.getString("menu_recents_copy_location");
				icon = "ic_copy";
			}
			else if (id == R.id.menu_recents_open_location) {
				text = t.getString("menu_recents_open_location");
				icon = "ic_location";
			}
			else if (id == R.id.menu_delete_contact) {
				text = t.getString("menu_leave_adhoc");
				icon = "ic_delete";
			}
			else if (id == R.id.menu_recents_copy_text_message) {
				text = t.getString("menu_recents_copy_text_message");
				icon = "ic_copy";
			}
			else if (id == R.id.menu_recents_delete) {
				text = t.getString("menu_recents_delete");
				icon = "ic_delete";
			}
			else if (id == R.id.menu_mute) {
				text = ContactNames.getMuteMenuText(contact, true);
				icon = "ic_mute_contact";
			}
			else if (id == R.id.menu_unmute) {
				text = ContactNames.getMuteMenuText(contact, false);
				icon = "ic_speaker_audio";
			}
		}
		textView.setText(text);

		iconView.setVisibility(icon == null ? View.GONE : View.VISIBLE);
		IconHelper.setIcon(iconView, icon);
		
		// The row and its icon share one enabled state from isItemEnabled, recomputed at bind
		// time.
		boolean enabled = isItemEnabled(index);
		iconView.setEnabled(enabled);
		view.setEnabled(enabled);
	}

	@Override
	public void onShown() {
		// The listener is kept in a field so onDismissed() removes the same instance. Event types 0, 1,
		// 54 and 21 to 24 rebuild the list; 55 and 100 only refresh the items.
		SeldezoBaseApplication.addListener(listener = new ItemActions() {
			@Override
			public void setData(Event e) {
				int type = e.getType2();
				if ((type == 0) || (type == 1) || (type == 54) ||
					(type == 21) || (type == 22) || (type == 23) || (type == 24)) {
					refreshList();
				}
				else if ((type == 55) || (type == 100)) {
					refreshItems();
				}
			}

			@Override
			public void setActive2(boolean active) {
				// Each of the remaining callbacks passes this listener to one ItemActionsHelper
				// method and adds no logic of its own.
				ItemActionsHelper.setItemFlag(this, active);
			}
			
			@Override
			public void refresh() {
				ItemActionsHelper.refreshItem(this);
			}

			@Override
			public void close2() {
				ItemActionsHelper.clickItem(this);
			}

			@Override
			public void onShown() {
				ItemActionsHelper.resetItem(this);
			}

			@Override
			public void reset() {
				ItemActionsHelper.selectItem(this);
			}

			@Override
			public void setText2(String text) {
				ItemActionsHelper.setItemText(this, text);
			}
		});
	}
	
	@Override
	public void onDismissed() {
		// Closes any dialog held in alertDialog through the controller before the event listener
		// is removed.
		owner.dismissDialog(alertDialog);
		SeldezoBaseApplication.removeListener(listener);
		listener = null;
	}
	
	private ItemActions listener;
	/**
	 * Supplied by the constructor and rebuilt in place by getItemCount.
	 */
	final ArrayList items;
}
