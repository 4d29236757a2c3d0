/*
 * Builds the context menu for the image on GalleryActivity's current pager page and runs the
 * chosen action. getItemCount rebuilds the shared items list from the page's MessageImageItem, the
 * client and the activity's contact. isItemEnabled and bindItem then read that same list by
 * position, and onItemSelected maps the stored id to a GalleryActivity call. While the dialog is
 * open, a listener registered in onCancelled refreshes the items on matching client events, and
 * onDismissed removes it.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.incoming.MessageAction;
import com.seldezo.client.core.packet.HistoryUpdateEvent;
import com.seldezo.client.core.packet.StatusFilter;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.Utils;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.cache.IconStyle;

import app.events.Event;
import app.history.ImageMessage;
import app.roster.ChannelWithSettings;
import app.roster.ChannelUser;
import app.roster.Contact;
import app.session.Counter;
import app.text2.Strings;
import app.text.TextBuilders;

import java.text.NumberFormat;
import java.util.ArrayList;

class GalleryMenuAdapter extends MenuDialog {

	/**
	 * Owning gallery; its currentView, contact, infoVisible and exporting fields decide which rows
	 * appear and which are enabled.
	 */
	final GalleryActivity activity;
	/**
	 * One wrapped menu id per row, read back as Counter values; rebuilt in place by each
	 * getItemCount call, so positions hold only until the next rebuild.
	 */
	final ArrayList items;
	private ItemActions listener;

	GalleryMenuAdapter(GalleryActivity owner, boolean mayTap, boolean hasIcon, ArrayList items) {
		super(mayTap, hasIcon);
		activity = owner;
		this.items = items;
	}

	@Override
	public void onItemSelected(View view, int position) {
		// Positions outside the list, for example after a rebuild shrank it, are ignored.
		if ((position < 0) || (position >= items.size())) {
			return;
		}
		// Rate has no branch here; its thumb buttons get their own listeners in bindItem.
		int id = ((Counter)items.get(position)).getValue();
		if (id == R.id.menu_save_message) {
			GalleryActivity.exportImage(activity);
		} else if (id == R.id.menu_delete_message) {
			GalleryActivity.processImageAction(activity, false);
		} else if (id == R.id.menu_report_message) {
			GalleryActivity.processImageAction(activity, true);
		}
	}

	@Override
	public int getItemCount() {
		// Clearing first stops repeated calls from piling up duplicate rows.
		items.clear();

		ClientCore client = AppGlobals.getClient();
		SlidingFrameLayout view = activity.currentView;
		// A null anywhere in this chain (no page, no tag, no message) leaves the later values null
		// and turns off the rows that need them.
		MessageImageItem item = ((view != null) ? ((MessageImageItem)view.getTag()) : null);
		ImageMessage message = ((item != null) ? item.getMessage() : null);
		ChannelUser sender = ((message != null) ? message.getFile() : null);

		boolean addRate;
		// Rate needs a rateable message, an unrestricted client and a contact with rating enabled.
		addRate = ((message != null) && (client != null) && !client.isRestricted() && message.canRate() && (activity.contact != null) && activity.contact.isRatingEnabled());
		boolean addDelete;
		// Delete depends only on client config and the contact's blocked actions, not on the
		// current message.
		addDelete = ((client != null) && !client.getConfig().getDeleteDisabled().getValue() && (activity.contact != null) && !activity.contact.getBlockedActions().contains(MessageAction.DELETE));
		// Report is offered only in ChannelWithSettings contacts and never for a message whose sender matches
		// the signed-in username.
		boolean addReport = ((client != null) && !client.isRestricted() && (message != null) && message.canBeReported() && (activity.contact instanceof ChannelWithSettings) && (sender != null) && !sender.isSameName(client.getUsername()));

		// Rows go in the fixed order rate, save, delete, report; save is always added, so the menu
		// has at least one row.
		if (addRate) {
			TextBuilders.addWrappedInt(R.id.menu_rate_message, items);
		}
		TextBuilders.addWrappedInt(R.id.menu_save_message, items);
		if (addDelete) {
			TextBuilders.addWrappedInt(R.id.menu_delete_message, items);
		}
		if (addReport) {
			TextBuilders.addWrappedInt(R.id.menu_report_message, items);
		}

		return items.size();
	}

	@Override
	public boolean isItemEnabled(int position) {
		// Every row is disabled when no page is shown or the position is out of range.
		if ((activity.currentView != null) && (position >= 0) && (position < items.size())) {
			int id = ((Counter)items.get(position)).getValue();
			if (id == R.id.menu_rate_message) {
				// Rate and report both need the info overlay visible and the client online.
				return activity.infoVisible && SeldezoBaseApplication.getInstance().getClient().isOnline();
			}
			if (id == R.id.menu_save_message) {
				// Save is blocked while an export is already running.
				return activity.infoVisible && !activity.exporting;
			}
			if (id == R.id.menu_delete_message) {
				return true;
			}
			if (id == R.id.menu_report_message) {
				return activity.infoVisible && SeldezoBaseApplication.getInstance().getClient().isOnline();
			}
		}
		return false;
	}

	@Override
	public void bindItem(View view, int position) {
		Strings strings = AppGlobals.getNetworkFactory();

		ImageView icon = (ImageView)view.findViewById(R.id.info_icon);
		TextView name = (TextView)view.findViewById(R.id.name_text);
		TextView info = (TextView)view.findViewById(R.id.info_text);
		View separator1 = view.findViewById(R.id.separator1);
		View separator2 = view.findViewById(R.id.separator2);
		ImageButton button1 = (ImageButton)view.findViewById(R.id.button1);
		ImageButton button2 = (ImageButton)view.findViewById(R.id.button2);

		String text = null;
		String info2 = null;
		// Starts from isItemEnabled; for rate, forceEnabled can still light the icon when the row
		// itself is disabled.
		boolean enabled = isItemEnabled(position);
		String strIcon = null;
		View.OnClickListener listener1 = null;
		View.OnClickListener listener2 = null;
		String strButton1 = null;
		String strButton2 = null;
		IconStyle style1 = IconStyle.DEFAULT;
		IconStyle style2 = IconStyle.DEFAULT;
		boolean button1Enabled = false;
		boolean button2Enabled = false;
		boolean forceEnabled = false;

		if ((position >= 0) && (position < items.size())) {
			int id = ((Counter)items.get(position)).getValue();
			if (id == R.id.menu_rate_message) {
				ClientCore core = SeldezoBaseApplication.getInstance().getClient();
				text = strings.getString("menu_rate_image");
				forceEnabled = core.isOnline();
				ImageMessage message = GalleryActivity.getCurrentMessage(activity);
				int score = 0;
				int count = 0;
				// Thumb buttons appear only for ChannelWithSettings contacts with rating enabled;
				// otherwise rate shows as a plain row.
				if ((message != null) && (activity.contact instanceof ChannelWithSettings) && activity.contact.isRatingEnabled()) {
					boolean online = core.isOnline();
					// Vote text is set only while online; offline, count stays 0 and no info line
					// shows.
					if (online) {
						count = ((ChannelWithSettings)activity.contact).getVoteCount();
						if (count < 1) {
							info2 = strings.getString("menu_rate_no_votes");
						} else if (count == 1) {
							info2 = strings.getString("menu_rate_one_vote");
						} else {
							// Example: a count of 1234 gives the many-votes text with %count%
							// replaced by the locale-formatted number, such as 1,234.
							info2 = strings.getString("menu_rate_many_votes").replace("%count%", NumberFormat.getInstance().format(count));
						}
					}
					score = message.getRating();
					// Both buttons need the client online plus either a nonzero score or at least
					// one vote; with score 0 and count 0 they stay off.
					button1Enabled = online && ((score != 0) || (count > 0));
					button2Enabled = online && ((score != 0) || (count > 0));
					// A positive score tints thumbs-up green and a negative one tints thumbs-down
					// red; zero leaves both at the default.
					if (score >= 1) {
						style1 = IconStyle.GREEN;
					}
					if (score <= -1) {
						style2 = IconStyle.RED;
					}
					listener1 = (button1Enabled ? new GalleryDoneClickListener(this) : null);
					listener2 = (button2Enabled ? new GalleryClickListener(this) : null);
					strButton1 = "ic_thumb_up";
					strButton2 = "ic_thumb_down";
				}
				strIcon = "ic_rate_message";
			} else if (id == R.id.menu_save_message) {
				strIcon = "ic_save";
				text = strings.getString("menu_save_image");
			} else if (id == R.id.menu_delete_message) {
				strIcon = "ic_delete";
				text = strings.getString("menu_delete_image");
			} else if (id == R.id.menu_report_message) {
				strIcon = "ic_flag";
				text = strings.getString("menu_delete_and_report_image");
			}
		}

		name.setText(text);
		info.setText(info2);
		// Null or empty info text hides the second line rather than leaving a blank gap.
		info.setVisibility(Utils.isEmpty(info2) ? View.GONE : View.VISIBLE);
		icon.setVisibility((strIcon != null) ? View.VISIBLE : View.GONE);
		IconHelper.setIcon(icon, strIcon);
		icon.setEnabled(enabled || forceEnabled);
		button1.setVisibility((strButton1 != null) ? View.VISIBLE : View.GONE);
		// Each separator follows its button's visibility, so a hidden button leaves no divider.
		separator1.setVisibility(((strButton1 != null) ? View.VISIBLE : View.GONE));
		button1.setEnabled(button1Enabled);
		IconHelper.setTintedIcon(button1, strButton1, style1);
		button1.setOnClickListener(listener1);
		button1.setClickable(button1Enabled);
		button2.setVisibility(((strButton2 != null) ? View.VISIBLE : View.GONE));
		separator2.setVisibility((strButton2 != null) ? View.VISIBLE : View.GONE);
		button2.setEnabled(button2Enabled);
		IconHelper.setTintedIcon(button2, strButton2, style2);
		button2.setOnClickListener(listener2);
		button2.setClickable(button2Enabled);

		view.setEnabled(enabled);
	}

	@Override
	public void onDismissed() {
		// Dismissal clears the activity's active menu and unregisters the listener installed in
		// onCancelled.
		activity.activeMenu = null;
		SeldezoBaseApplication.removeListener(listener);
		listener = null;
	}

	@Override
	public void onCancelled() {
		// Made on cancel and removed in onDismissed; a second creation before a dismissal would
		// replace the field and leave the earlier listener registered.
		listener = new ItemActions() {
			@Override
			public void setData(Event event) {
				final int type = event.getType2();
				// Any of these event types triggers a full refresh with no further checks.
				if ((type == 0) || (type == 1) ||
				    (type == 54) || (type == 100) ||
				    (type == 21) || (type == 22) || (type == 23) || (type == 24) ||
				    (type == 42)) {
					// Need to refresh menu
					GalleryMenuAdapter.this.refreshItems();
					return;
				}
				// Type 7 refreshes only if the current message is rateable and the event's
				// StatusFilter contains this contact.
				if ((type == 7)) {
					ImageMessage m = GalleryActivity.getCurrentMessage(activity);
					if ((m != null) && m.canRate() && (activity.contact != null)) {
						StatusFilter filter = (StatusFilter)event;
						if (filter.contains(activity.contact)) {
							GalleryMenuAdapter.this.refreshItems();
						}
					}
					return;
				}
				// Type 103 carries a Contact payload, and the menu refreshes only when it is the
				// gallery's contact.
				if (type == 103) {
					if ((activity.contact != null) && activity.contact.isSameContact((Contact)event.getPayload())) {
						GalleryMenuAdapter.this.refreshItems();
					}
					return;
				}
				// Type 43 refreshes only when the history update touches the current message.
				if (type == 43) {
					ImageMessage message = GalleryActivity.getCurrentMessage(activity);
					if ((message != null) && ((HistoryUpdateEvent)event).containsItem(message, false, true, true)) {
						GalleryMenuAdapter.this.refreshItems();
					}
					return;
				}
			}

			@Override
			public void setActive2(boolean flag) {
				// The remaining callbacks just delegate to ItemActionsHelper with this listener.
				ItemActionsHelper.setItemFlag(this, flag);
			}

			@Override
			public void setText2(String message) {
				ItemActionsHelper.setItemText(this, message);
			}

			@Override
			public void onShown() {
				ItemActionsHelper.resetItem(this);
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
			public void reset() {
				ItemActionsHelper.selectItem(this);
			}
		};
		SeldezoBaseApplication.addListener(listener);
	}
}
