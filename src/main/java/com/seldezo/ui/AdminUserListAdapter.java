/*
 * Menu dialog offering actions on one user from a channel admin list. Each entry in users is a
 * Counter whose value is a menu resource id. bindItem turns that id into a label and an icon.
 * onItemSelected sends the matching ClientCore request, choosing it by activity.listType, and
 * passes activity.channelName and channel. onCancelled registers an app-wide event listener that
 * refreshes the items or dismisses the dialog. onDismissed releases the dialog and unregisters
 * that listener.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.packet.AccountInfo;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.platform.AppGlobals;

import app.roster.Contact;
import app.events.Event;
import app.session.Counter;
import app.text2.Strings;

import java.util.ArrayList;

/*package*/ class AdminUserListAdapter extends MenuDialog {

	/**
	 * Raw list: every element is cast to Counter, and getValue() gives the menu id shown at that
	 * position.
	 */
	final ArrayList users;
	final String channel;
	final ChannelAdminUserListActivity activity;

	AdminUserListAdapter(ChannelAdminUserListActivity activity, boolean canDismiss, boolean returnsResult, ArrayList users, String channel) {
		super(canDismiss, returnsResult);
		this.activity = activity;
		this.users = users;
		this.channel = channel;
	}

	@Override
	public void onItemSelected(View view, int index) {
		// A position outside the list is ignored, so stale or bogus indexes do nothing.
		if ((index < 0) || (index >= users.size())) {
			return;
		}
		int id = ((Counter)users.get(index)).getValue();
		ClientCore client = SeldezoClientHelper.getClient();
		// Each list type acts only on its own menu id. Any other id, or a listType outside 1 to 6,
		// falls through and does nothing.
		switch (activity.listType) {
		case 1:
			if (id == R.id.menu_unblock_user) {
				String channelArg = channel;
				String contactName = activity.channelName;
				// The values are read at selection time, and the unblock request is deferred until
				// the client is ready.
				client.runWhenReady(() -> client.unblockUser(contactName, channelArg));
			}
			break;
		case 2:
			if (id == R.id.menu_rem_trust) {
				client.postTrustRemoval(activity.channelName, channel);
			}
			break;
		case 3:
			if (id == R.id.menu_rem_moder) {
				client.postStatusUpdate(activity.channelName, channel);
			}
			break;
		case 4:
			if (id == R.id.menu_rem_admin) {
				client.postAdminRemoval(activity.channelName, channel);
			}
			break;
		case 5:
			if (id == R.id.menu_rem_gag) {
				client.postUnmuteUser(activity.channelName, channel);
			}
			break;
		case 6:
			if (id == R.id.menu_block_user) {
				client.updateChannelLater(activity.channelName, channel, 0L);
			}
			break;
		}
	}

	@Override
	public int getItemCount() {
		return users.size();
	}

	@Override
	public boolean isItemEnabled(int index) {
		if ((index < 0) || (index >= users.size())) {
			return false;
		}
		ClientCore client = SeldezoClientHelper.getClient();
		// Entries are enabled only while the client is online. An out-of-range index is always
		// disabled.
		return client.isOnline();
	}

	@Override
	public void bindItem(View view, int index) {
		Strings network = AppGlobals.getNetworkFactory();
		TextView tv = (TextView)view.findViewById(R.id.name_text);
		ImageView v = (ImageView)view.findViewById(R.id.info_icon);
		// Both values stay null for an out-of-range index or an unknown id. The label is then
		// cleared and the icon is hidden.
		String text = null;
		String imgId = null;
		if ((index >= 0) && (index < users.size())) {
			int id = ((Counter)users.get(index)).getValue();
			if (id == R.id.menu_unblock_user) {
				text = network.getString("unblock");
				imgId = "ic_unblock_user";
			}
			else {
				if (id == R.id.menu_rem_gag) {
					text = network.getString("menu_remove_gagged");
					imgId = "ic_ungag_user";
				}
				else {
					if (id == R.id.menu_rem_trust) {
						text = network.getString("menu_remove_trusted");
						imgId = "ic_trust_user";
					}
					else {
						if (id == R.id.menu_block_user) {
							text = network.getString("block");
							imgId = "ic_block_user";
						}
						else {
							if (id == R.id.menu_rem_moder) {
								text = network.getString("menu_remove_moderator");
								imgId = "ic_remove_moderator";
							}
							else {
								if (id == R.id.menu_rem_admin) {
									text = network.getString("menu_remove_admin");
									imgId = "ic_remove_administrator";
								}
							}
						}
					}
				}
			}
		}
		tv.setText(text);
		v.setVisibility(imgId != null ? View.VISIBLE : View.GONE); 
		IconHelper.setIcon(v, imgId);
		// The same enabled state is applied to both the icon and the whole row, so they grey out
		// together.
		boolean enabled = isItemEnabled(index);
		v.setEnabled(enabled);
		view.setEnabled(enabled);
	}

	@Override
	public void onDismissed() {
		// Releases the dialog from the activity, then unregisters and drops the listener added in
		// onCancelled. If none was added, null is passed.
		activity.releaseDialog(alertDialog);
		SeldezoBaseApplication.removeListener(observer);
		observer = null;
	}

	/**
	 * Event listener set in onCancelled and cleared in onDismissed. It lives only between those
	 * two calls.
	 */
	private ItemActions observer;

	@Override
	public void onCancelled() {
		
		observer = new ItemActions() {
			@Override
			public void close2() {
				ItemActionsHelper.clickItem(this);
			}

			@Override
			public void reset() {
				ItemActionsHelper.selectItem(this);
			}

			@Override
			public void refresh() {
				ItemActionsHelper.refreshItem(this);
			}

			@Override
			public void onShown() {
				ItemActionsHelper.resetItem(this);
			}

			@Override
			public void setData(Event message) {
				int _type = message.getType2();
				// Any event of types 0, 1, 21 to 24 or 54 rebuilds the visible items and stops
				// further checks.
				switch (_type) {
				case 0:
				case 1:
				case 54:
				case 21:
				case 22:
				case 23:
				case 24:
					refreshItems();
					return;
				}
				// Type 85 is acted on only for listType 6. The event is cast to AccountInfo, and
				// the dialog closes when its login matches activity.channelName by
				// Contact.namesEqual and its id is 5 or 7.
				if (_type == 85) {
					if (activity.listType == 6) {
						AccountInfo info = (AccountInfo)message;
						if (Contact.namesEqual(info.getLogin(), activity.channelName)) {
							int iAccountRole = info.getId();
							if (iAccountRole == 5 || iAccountRole == 7) {
								AdminUserListAdapter.this.dismiss();
							}
						}
					}
				}
			}

			@Override
			public void setText2(String text) {
				ItemActionsHelper.setItemText(this, text);
			}

			@Override
			public void setActive2(boolean isActive) {
				ItemActionsHelper.setItemFlag(this, isActive);
			}
		};
		// Registered app-wide, so the listener receives events until onDismissed removes it.
		SeldezoBaseApplication.addListener(observer);
	}
}
