/*
 * Presents one contact row on several screens, choosing its layout, status line, icons, connect
 * button and click behaviour from the contact's kind and the row's view mode. updateStatus
 * computes the status line lazily and caches it in statusText together with the showCount flag.
 * getInfoText, getInfoStartIcon and getInfoEndIcon all read that cache, and reset, updateState and
 * setContact clear it so the next read recomputes. The channel passed to setContact gives user
 * rows their channel context for roles, mute state and profile access. A rotating connecting icon
 * is kept across binds until the channel's status becomes 2 or 0.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.ClientCore;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.cache.IconStyle;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;

import app.roster.ChannelWithSettings;
import app.roster.ChannelUser;
import app.roster.Contact;
import app.roster.NetworkProfile;
import app.roster.User;
import app.text2.Strings;

import java.text.NumberFormat;

@SuppressLint("InflateParams")
public class ContactRowPresenter extends ContactRow {
	
	/**
	 * True when the cached status is a numeric count; getInfoStartIcon then shows the person icon
	 * and getInfoEndIcon the role icon. It is valid only together with statusText.
	 */
	protected boolean showCount = false;
	/**
	 * Channel context for a user row; null when the row is not shown inside a channel.
	 */
	protected ChannelWithSettings contact4;
	/**
	 * Cached result of updateStatus; null means stale and forces a recomputation on the next read.
	 */
	protected CharSequence statusText;
	/**
	 * Returned by refresh; this class only ever clears it, in reset.
	 */
	protected String subtitle2;
	/**
	 * Spinner for the connect button while a channel is neither at status 2 nor at status 0.
	 * Keeping it lets repeated binds reuse the same running animation.
	 */
	private RotatingDrawable connectingIcon = null;

	/**
	 * Updates status for rendering.
	 */
	private void updateStatus() {
		// A non-null value means the cache is current, so several getters in one bind compute the
		// status only once.
		if (statusText != null) {
			return;
		}

		showCount = false;
		String statusSub = "";
		Contact contact = this.contact;
		if (contact == null) {
			statusText = statusSub;
			return;
		}
		ChannelWithSettings channel = contact4;
		// Modes other than these five get an empty status line.
		if (viewMode != ContactViewMode.CONTACT_LIST
				&& viewMode != ContactViewMode.TALK_SCREEN
				&& viewMode != ContactViewMode.CHANNEL_USERS
				&& viewMode != ContactViewMode.GROUP_USERS
				&& viewMode != ContactViewMode.ACTION_BAR) {
			statusText = statusSub;
			return;
		}

		// User status
		if (contact instanceof User) {
			NetworkProfile networkInfo = null;
			ChannelUser channelUser = ((User) contact).getSettings();
			if (channelUser != null) {
				networkInfo = channelUser.getLocation();
			}
			boolean muted = false;
			boolean gagged = false;
			// Mute state is checked only on the channel users screen. Muted means local audio is
			// off while the user is online; gagged means the channel muted the user.
			if (channel != null && viewMode == ContactViewMode.CHANNEL_USERS) {
				if (channelUser != null) {
					ClientCore core = SeldezoClientHelper.getClient();
					muted = !core.isAudioEnabled() && core.isContactOnline(channelUser.getName());
					gagged = channelUser.isMuted();
				}
			}
			// On the channel users screen, a user who is neither muted nor gagged shows a count
			// when it has a location, or an alternate name when offline. Every other case, such as
			// an online user without a location, uses getStatusText.
			if (!muted && !gagged && (!contact.isStatusOnline() || networkInfo != null) && channel != null &&
					viewMode == ContactRow.ContactViewMode.CHANNEL_USERS) {

				if (networkInfo != null) {
					// The count is the channel user's status value formatted with the locale's
					// grouping, e.g. 1234 shows as 1,234 in an English locale.
					statusText = NumberFormat.getInstance().format(channelUser.getStatus());
					showCount = true;
				}
				else {
					statusText = ContactNames.getAlternateName(contact, displayName);
				}
			}
			else {
				statusText = ContactNames.getStatusText(contact, true, muted, gagged, status,
						viewMode);
			}
			return;
		}

		// Channel status (online count)
		if (contact instanceof ChannelWithSettings) {
			ChannelWithSettings channel2 = (ChannelWithSettings)contact;
			int type = contact.getType();
			// These modes show an error hint first, then a count when at status 2 or on the
			// channel users screen, and otherwise a formatted state.
			if (viewMode == ContactRow.ContactViewMode.CONTACT_LIST ||
				viewMode == ContactRow.ContactViewMode.TALK_SCREEN ||
				viewMode == ContactRow.ContactViewMode.ACTION_BAR ||
				viewMode == ContactRow.ContactViewMode.CHANNEL_USERS) {
				Strings localizer = AppGlobals.getNetworkFactory();
				// The invalid-password and phone-verification hints replace the count only while
				// the channel is not at status 2.
				if (channel2.isPasswordInvalid() && status != 2) {
					statusText = localizer.getString("status_invalid_password");
				}
				else if (channel2.getDispatchState() != 0 && status != 2) {
					statusText = localizer.getString("status_verified_phone_required");
				}
				else if (status == 2
						|| viewMode == ContactRow.ContactViewMode.CHANNEL_USERS) {
					showCount = true;
					statusSub = NumberFormat.getInstance().format(channel2.getOnlineCount());
					// For types 3 and 4 with subscribers the count reads online/subscribers, e.g.
					// 5 online of 120 gives 5/120.
					if (type == 3 || type == 4) {

						if (channel2.getSubscribers() > 0) {
							statusSub = statusSub + "/" + NumberFormat.getInstance().format(channel2.getSubscribers());
						}
					}
					statusText = statusSub;
				}
				else {
					statusText = localizer.formatContactState(type, status, true,
							true, true, false, false);
				}
			}
			else {
				// Only the group users mode reaches this branch. It always shows the subscriber
				// total, prefixed by the online count unless status is 0 or 6: status 2 with 3
				// online and 40 subscribers gives 3/40, and status 0 gives 40.
				if (status != 0 && status != 6) {
					statusSub = NumberFormat.getInstance().format(channel2.getOnlineCount()) + "/";
				}
				showCount = true;
				statusText = statusSub + NumberFormat.getInstance().
						format(channel2.getSubscribers());
			}
		}
		else {
			// Contacts that are neither users nor channels get an empty status.
			statusText = statusSub;
		}
	}

	@Override
	protected boolean isUploadShown() {
		return viewMode == ContactViewMode.CONTACT_LIST;
	}

	@Override
	public void reset() {
		// Clears the channel context and the status cache along with the base state, so a reused
		// presenter does not show the previous contact's status.
		super.reset();
		contact4 = null;
		statusText = null;
		showCount = false;
		subtitle2 = null;
	}

	@Override
	protected void updateCrosslink(View row) {
		bindCrosslink(row);
	}

	@Override
	protected void hideButton(ImageButton btn) {
		// The button is used only for unselected channels in the contact list; every other row
		// hides it and drops its listener and tag.
		if (viewMode != ContactViewMode.CONTACT_LIST
				|| !(contact instanceof ChannelWithSettings)
				|| selected) {
			btn.setOnClickListener(null);
			btn.setTag(null);
			btn.setFocusable(false);
			btn.setClickable(false);
			btn.setVisibility(View.GONE);
			btn.setContentDescription("");
			return;
		}
		ChannelWithSettings channel = (ChannelWithSettings)contact;
		// The button is also hidden when the channel has permission one, or has permission 32
		// while at status 0.
		if (channel.hasPermissionOne() || (channel.hasPermission32() && status == 0)) {
			btn.setOnClickListener(null);
			btn.setTag(null);
			btn.setFocusable(false);
			btn.setClickable(false);
			btn.setVisibility(View.GONE);
			btn.setContentDescription("");
			return;
		}
		// Any running spinner is stopped and dropped when status is 2 or 0.
		if (status == 2 || status == 0) {
			if (connectingIcon != null) {
				connectingIcon.stop();
				connectingIcon = null;
			}
		}
		// Status 2 shows a green connect icon and status 0 the default one. The button is enabled
		// only while the client is online, and its description is the connect or disconnect text
		// for the current status.
		if (status == 2 || status == 0) {
			btn.setOnClickListener(new ChannelConnectClickListener(this, channel));
			btn.setTag(contact);
			btn.setFocusable(false);
			btn.setClickable(true);
			btn.setEnabled(SeldezoClientHelper.getClient().isOnline());
			IconHelper.setIcon(btn, "ic_connect_channel",
					status == 2 ? IconStyle.GREEN : IconStyle.DEFAULT);
			btn.setContentDescription(ContactNames.getConnectDisconnectText(contact, status == 0));
			btn.setVisibility(View.VISIBLE);
		}
		else {
			btn.setOnClickListener(null);
			btn.setTag(null);
			btn.setFocusable(false);
			btn.setClickable(false);
			// The drawable is replaced only when it is not already the spinner, so rebinding does
			// not restart the animation.
			if (connectingIcon == null || btn.getDrawable() != connectingIcon) {
				if (connectingIcon == null) {
					Drawable statusIcon = IconHelper.getDrawable("ic_connecting_channel");
					if (statusIcon != null) {
						// Bounds are set to the intrinsic size so the rotating wrapper has a size
						// to draw at; a missing icon is passed on as null.
						statusIcon.setBounds(0, 0, statusIcon.getIntrinsicWidth(),
							statusIcon.getIntrinsicHeight());
					}
					// The spinner is started here and stopped above once status becomes 2 or 0.
					connectingIcon = new RotatingDrawable(statusIcon, 40, 2000L);
					connectingIcon.start();
				}
				btn.setImageDrawable(connectingIcon);
			}
			btn.setVisibility(View.VISIBLE);
			btn.setContentDescription("");
		}
	}

	@Override
	protected void clearRow(View row) {
		if (row == null) {
			return;
		}
		Contact contact = this.contact;
		String description = "";
		OpenProfileClickListener listener = null;
		Object[] tag = null;
		if (!selected && contact != null) {
			int contactType = contact.getType();
			ClientCore client = SeldezoClientHelper.getClient();
			// Only unselected user or channel rows with a non-empty name, seen by a non-admin
			// outside the blocked and notification screens, can open the profile.
			if ((contactType == 0 || contactType == 1)
				&& !ImageUtils.isEmpty(contact.getName())
				&& !client.isCurrentUserAdmin()
				&& viewMode != ContactViewMode.USER_BLOCKED_CONTACTS
				&& viewMode != ContactViewMode.NOTIFICATIONS) {
				ChannelWithSettings channel = contact4;
				// Without a channel context every such row opens the profile. Inside a channel
				// only a user row does, and only when it is not the own account, the channel has a
				// user flag and the user has channel settings.
				if (channel == null || (contactType == 0
						&& !contact.hasAlias(client.getOwnUsername())
						&& channel.hasAnyUserFlag()
						&& ((User)contact).getSettings() != null)) {
					// View profile
					listener = new OpenProfileClickListener(this);
					// The tag hands both the contact and its channel context to
					// OpenProfileClickListener.
					tag = new Object[]{contact, channel};
					description = AppGlobals.getNetworkFactory().getString("details_profile");
				}
			}
		}
		row.setOnClickListener(listener);
		row.setTag(tag);
		// A row with a listener is always clickable but takes focus only on the talk screen and in
		// the action bar.
		boolean clickable = (listener != null) &&
			(viewMode == ContactViewMode.TALK_SCREEN || viewMode == ContactViewMode.ACTION_BAR);
		row.setFocusable(clickable);
		row.setClickable(listener != null);
		row.setContentDescription(description);
	}

	@Override
	public void updateState() {
		// Clears the status cache before the base update so the next status read recomputes.
		statusText = null;
		showCount = false;
		super.updateState();
	}

	/**
	 * Sets the channel context of the row.
	 */
	public void setContact(ChannelWithSettings channel) {
		// A new channel context invalidates the cached status, because user status depends on it.
		contact4 = channel;
		statusText = null;
		showCount = false;
	}

	@Override
	protected Drawable getExtraIcon() {
		Contact contact = this.contact;
		if (contact == null) {
			return null;
		}
		// Only user rows on the channel and group users screens get an extra icon. A red gagged
		// icon takes precedence; otherwise a red muted icon shows when local audio is off and the
		// user is online.
		if (viewMode == ContactViewMode.CHANNEL_USERS || viewMode == ContactViewMode.GROUP_USERS) {
			if (contact.getType() == 0) {
				ChannelUser channelUser = ((User)contact).getSettings();
				if (channelUser != null) {
					if (channelUser.isMuted()) {
						return IconHelper.loadDrawable("ic_gagged_users", IconStyle.RED,
								ContactNames.getLastSeenTime());
					}
					ClientCore core = SeldezoClientHelper.getClient();
					if (!core.isAudioEnabled() && core.isContactOnline(channelUser.getName())) {
						return IconHelper.loadDrawable("ic_muted_users", IconStyle.RED,
							ContactNames.getLastSeenTime());
					}
				}
			}
		}
		return null;
	}

	@Override
	public String refresh() {
		return subtitle2;
	}

	@Override
	protected CharSequence getInfoText() {
		updateStatus();
		return statusText;
	}

	@Override
	protected Drawable getInfoStartIcon(View row) {
		if (contact == null) {
			return null;
		}
		// The person icon marks a numeric count and appears only in the five status modes.
		if (viewMode == ContactViewMode.CONTACT_LIST
				|| viewMode == ContactViewMode.TALK_SCREEN
				|| viewMode == ContactViewMode.CHANNEL_USERS
				|| viewMode == ContactViewMode.GROUP_USERS
				|| viewMode == ContactViewMode.ACTION_BAR) {
			updateStatus();
			if (showCount) {
				return ContactNames.getDefaultPersonIcon();
			}
		}
		return null;
	}

	@Override
	protected Drawable getInfoEndIcon(View row) {
		ClientCore client = SeldezoClientHelper.getClient();
		// Admins, and rows outside the contact list and talk screen, get no role icon.
		if (client.isCurrentUserAdmin()) {
			return null;
		}

		Contact contact = this.contact;
		if (contact == null) {
			return null;
		}
		if (viewMode != ContactViewMode.CONTACT_LIST
				&& viewMode != ContactViewMode.TALK_SCREEN) {
			return null;
		}

		if (contact.getType() == 1) {
			updateStatus();
			if (showCount) {
				// The cast relies on type 1 contacts being ChannelWithSettings; the role icon appears only
				// when updateStatus set showCount.
				ChannelWithSettings channel = (ChannelWithSettings)contact;
				int userFlags = channel.getUserFlags();
				return IconHelper.loadDrawable(ContactNames.getRoleIconName(
						userFlags, channel),
						IconStyle.DEFAULT_SECONDARY, ContactNames.getLastSeenTime());
			}
		}
		return null;
	}

	@Override
	protected CharSequence getDisplayName2(View row) {
		// A user row with a location shows the location's display name instead of the contact's
		// name.
		if (contact != null && contact.getType() == 0) {
			ChannelUser channelUser = ((User)contact).getSettings();
			if (channelUser != null) {
				NetworkProfile networkInfo = channelUser.getLocation();
				if (networkInfo != null) {
					return networkInfo.getDisplayName();
				}
			}
		}
		return displayName;
	}

	@Override
	protected Drawable getAvatarDrawable(boolean large) {
		Contact contact = this.contact;
		if (contact == null) {
			return null;
		}
		// On the channel and group users screens, a user with a location gets the grey
		// online-channel icon, sized by large. A large avatar is dropped for an offline user
		// without a location and for non-user contacts. All other rows use the base avatar.
		if (viewMode == ContactRow.ContactViewMode.CHANNEL_USERS
			|| viewMode == ContactRow.ContactViewMode.GROUP_USERS) {
			if (contact.getType() == 0) {
				ChannelUser channelUser = ((User)contact).getSettings();
				if (channelUser == null || channelUser.getLocation() == null) {
					if (large && !contact.isStatusOnline()) {
						return null;
					}
				}
				else {
					return IconHelper.loadDrawable("ic_status_channel_online", IconStyle.GREY,
							large ? ContactNames.getStatusIconSize(false) : ContactNames.getStatusIconSize(true));
				}
			}
			else if (large) {
				return null;
			}
		}
		return super.getAvatarDrawable(large);
	}

	@Override
	protected Drawable getNameIcon() {
		Contact contact = this.contact;
		if (contact == null) {
			return null;
		}
		// A user row gets a role icon on the channel users and talk screens when a channel context
		// exists, and a blocked icon on the blocked list. A user without channel settings passes a
		// null icon name.
		if (contact.getType() == 0) {
			if (viewMode == ContactRow.ContactViewMode.CHANNEL_USERS
				|| viewMode == ContactRow.ContactViewMode.TALK_SCREEN) {
				ChannelWithSettings channel = contact4;
				if (channel != null) {
					ChannelUser user = ((User)contact).getSettings();
					return IconHelper.loadDrawable(user != null ? ContactNames.getRoleIconName(user.getRoles(), channel) : null,
							IconStyle.DEFAULT_PRIMARY, ContactNames.getLastSeenTime());
				}
				return null;
			}
			if (viewMode == ContactRow.ContactViewMode.USER_BLOCKED_CONTACTS) {
				return IconHelper.loadDrawable("ic_blocked_user",
						IconStyle.DEFAULT_PRIMARY, ContactNames.getLastSeenTime());
			}
		}
		return null;
	}

	@Override
	public int getViewType() {
		// All rows from this presenter report view type 1.
		return 1;
	}

	@Override
	protected View inflateLayout(Context ctx, boolean isSold, boolean isRecents) {
		if (ctx == null) {
			return null;
		}
		// Layouts are inflated without a parent, so the root's layout parameters are not applied.
		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater == null) {
			return null;
		}
		// The action bar and the talk screen use fixed layouts whatever isSold is. The compact
		// list modes pick a small layout and the other modes the full one, each in a landscape or
		// portrait variant chosen by isSold.
		if (viewMode == ContactRow.ContactViewMode.ACTION_BAR) {
			return inflater.inflate(R.layout.contact_landscape, null);
		}
		if (viewMode == ContactRow.ContactViewMode.TALK_SCREEN) {
			return inflater.inflate(R.layout.contact_talk, null);
		}
		int defaultLayout;
		if (viewMode == ContactRow.ContactViewMode.CHANNEL_USERS
				|| viewMode == ContactRow.ContactViewMode.GROUP_USERS
				|| viewMode == ContactRow.ContactViewMode.CHANNEL_ADMIN
				|| viewMode == ContactRow.ContactViewMode.USER_BLOCKED_CONTACTS
				|| viewMode == ContactRow.ContactViewMode.TOP_USERS) {
			defaultLayout = isSold ? R.layout.contact_small_landscape : R.layout.contact_small_portrait;
		} else {
			defaultLayout = isSold ? R.layout.contact_landscape : R.layout.contact_portrait;
		}
		return inflater.inflate(defaultLayout, null);
	}

}
