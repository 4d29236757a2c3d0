/*
 * Builds the names, localized menu and history strings, and status icon requests used to show
 * roster contacts (types 0, 1, 3 and 4) in lists. The history strings fill placeholders with
 * highlighted spans. Instance methods bind a contact's profile image into a ProfileImageView:
 * bindProfileImage takes the contact from getContact, reads or enqueues its profile, and issues
 * asynchronous icon requests whose per-tile BooleanHolder flags are kept in tileRequests. onImage
 * and onProfileLoaded repost cache results through LoadRequests with zero delay, and
 * onResourceLoaded and onSourceLoaded apply results only when the view's tag still equals the
 * contact id. Subclasses supply the contact, image views and loading policy through protected
 * hooks whose defaults here are neutral.
 */
package com.seldezo.ui;

import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.ClientCore;
import com.seldezo.core.cache.IconNode;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.cache.IconStyle;
import com.seldezo.core.cache.IconHelper.IconRequest;
import com.seldezo.core.cache.IconHelper.IconTheme;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;

import app.history.MessageItem.ConnectionState;
import app.roster.AdhocChannelName;
import app.roster.AdhocConversation;
import app.roster.ChannelWithSettings;
import app.roster.ChannelUser;
import app.roster.Contact;
import app.roster.NetworkProfile;
import app.roster.User;
import app.cache.ContactBase;
import app.cache.ImageListener;
import app.cache.MessageSender;
import app.cache.ProfileListener;
import app.cache.RefCountedHandle;
import app.cache.UserInfo;
import app.session.BooleanHolder;
import app.contacts.avatar.ContactRecord;
import app.text2.Strings;
import app.device.ObjectComparator;
import app.device.StringHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One instance serves as image listener, profile listener and load callback, so bindProfileImage
 * can pass itself to the caches for every role.
 */
public class ContactNames implements ImageListener, ProfileListener, LoadRequests.LoadCallback {

	/**
	 * Placeholder User for the own account, created on first need by getOrCreateContact and then
	 * shared by every caller because it is static.
	 */
	private static User selfContact;

	/**
	 * One holder per outstanding icon request, indexed like the tiles of the bound image view; a
	 * slot is enabled and nulled when its request is finished with or when the view is rebound,
	 * and the whole array is null when nothing is pending.
	 */
	protected BooleanHolder[] tileRequests;
	/**
	 * Single holder that isAdmin enables and clears when a hotspot image arrives.
	 */
	protected BooleanHolder pendingRequest;

	/**
	 * A null contact counts as type 1, so it gets the channel wording; only type 4 selects the
	 * ad-hoc strings.
	 */
	public static String getConnectDisconnectText(Contact contact, boolean connect) {
		int type = contact != null ? contact.getType() : 1;
		Strings host = AppGlobals.getNetworkFactory();
		return type == 4 ?
			host.getString(connect ? "menu_connect_adhoc" : "menu_disconnect_adhoc") :
			host.getString(connect ? "menu_connect_channel" : "menu_disconnect_channel");
	}

	/**
	 * Types 1 and 3 share the channel default; any type other than 0, 1, 3 or 4 returns null.
	 */
	public static String getDefaultName(int type) {
		Strings host = AppGlobals.getNetworkFactory();
		switch (type) {
			case 0:
				return host.getString("user_def_name");
			case 1:
			case 3:
				return host.getString("channel_def_name");
			case 4:
				return host.getString("adhoc_def_name");
		}
		return null;
	}

	/**
	 * Returns null only for a null contact; every other case resolves to a name from the contact,
	 * the own account or an ad-hoc composition.
	 */
	public static String getContactDisplayName(Contact contact) {
		if (contact == null) {
			return null;
		}

		ClientCore client = SeldezoClientHelper.getClient();
		boolean admin = client.isCurrentUserAdmin();
		// The raw name is returned early only when the current user is not an admin, the contact
		// is type 0, it is not visible and it has no alias.
		if (!(admin || contact.getType() != 0 || contact.isVisible() || contact.hasAlias())) {
			return contact.getName();
		}

		// For an admin, a non-visible contact whose name equals the account username shows the
		// self display name; a null name is compared as "", so it never matches a real username,
		// and an empty self name falls through.
		if (!contact.isVisible() && admin) {
			String selfContactName = contact.getName() != null ? contact.getName() : "";
			if (selfContactName.equals(client.getAccount().getUsername())) {
				String selfName = client.getContacts().getSelfDisplayName();
				if (!ImageUtils.isEmpty(selfName)) {
					return selfName;
				}
			}
		}

		// Ad-hoc conversations get a composed name built from the conversation, the own username
		// and the contact list; a null composed name stays null.
		if (contact instanceof AdhocConversation) {
			AdhocChannelName name = new AdhocChannelName((AdhocConversation)contact, client.getOwnUsername(), client.getContacts(), AppGlobals.getNetworkFactory());
			CharSequence displayName = name.getDisplayName();
			return displayName != null ? displayName.toString() : null;
		}

		return contact.getDisplayName();
	}

	/**
	 * Wraps getContactDisplayName so callers never receive null.
	 */
	public static String getContactDisplayNameOrEmpty(Contact contact) {
		String displayName = getContactDisplayName(contact);
		return displayName != null ? displayName : "";
	}

	/**
	 * A null contact counts as type 0, so it gets the user wording; types other than 0 and 4 all
	 * use the channel strings.
	 */
	public static String getMuteMenuText(Contact contact, boolean mute) {
		int type = contact != null ? contact.getType() : 0;
		Strings host = AppGlobals.getNetworkFactory();
		switch (type) {
			case 0:
				return host.getString(mute ? "menu_mute_user" : "menu_unmute_user");
			case 4:
				return host.getString(mute ? "menu_mute_adhoc" : "menu_unmute_adhoc");
			default:
				return host.getString(mute ? "menu_mute_channel" : "menu_unmute_channel");
		}
	}

	/**
	 * An alias takes priority even when it is blank: a contact flagged with an alias whose value
	 * is empty gets the type's default name, not its own name.
	 */
	public static String getNameOrDefault(Contact contact) {
		if (contact == null) {
			return null;
		}
		if (contact.hasAlias()) {
			String alias = contact.getAlias();
			if (ImageUtils.isEmpty(alias)) {
				return getDefaultName(contact.getType());
			}
			return alias;
		}
		return contact.getName();
	}

	/**
	 * Roles are tested strongest first, so a role matching both owner and admin yields ic_owner.
	 * The untrusted badge applies only inside channels in mode two or three, and null means no
	 * badge.
	 */
	public static String getRoleIconName(int role, ChannelWithSettings channel) {
		if (ChannelUser.isOwnerRole(role)) {
			return "ic_owner";
		}
		if (ChannelUser.isAdminRole(role)) {
			return "ic_administrator";
		}
		if (ChannelUser.isModeratorRole(role)) {
			return "ic_moderator";
		}
		if (channel != null && channel.isModeTwoOrThree() && !ChannelUser.isTrustedRole(role)) {
			return "ic_untrusted";
		}
		return null;
	}

	/**
	 * Busy and away share orange, standby uses the online green, and offline users and channels
	 * share grey; the passed theme is merged into each style.
	 */
	public static IconRequest getStatusIcon(Contact contact, int status, IconTheme theme) {
		final IconStyle c_standby = IconStyle.ORANGE;
		final IconStyle c_busy = IconStyle.ORANGE;
		final IconStyle c_online_user = IconStyle.GREEN;
		final IconStyle c_online_hotspot = IconStyle.BLUE;
		final IconStyle c_online_group = IconStyle.GREEN;
		final IconStyle c_online_adhoc = IconStyle.GREEN;
		final IconStyle c_online_channel = IconStyle.TEAL;
		final IconStyle c_offline_user = IconStyle.GREY;
		final IconStyle c_offline_channel = IconStyle.GREY;

		// A null contact is drawn as a user awaiting authorization.
		if (contact == null) {
			return IconRequest.create("ic_status_user_awaiting_authorization", IconTheme.combine(c_offline_user, theme));
		}

		switch (contact.getType()) {

			case 1:
			case 3:
			case 4:
				// Types 1, 3 and 4 are handled as ChannelWithSettings because the protected flag
				// is read from it for type 1.
				ChannelWithSettings c = (ChannelWithSettings)contact;

				// Status 0 or 6 counts as offline for channels, and any other value counts as
				// online. Only type 1 has password variants; for example, a protected type 1
				// channel with status 2 gets ic_status_channel_online_password in teal.
				if (status == 0 || status == 6) {
					switch (contact.getType()) {
						case 3:
							return IconRequest.create("ic_status_channel_offline", IconTheme.combine(c_offline_channel, theme));
						case 4:
							return IconRequest.create("ic_status_adhoc_offline", IconTheme.combine(c_offline_channel, theme));
						default:
							return c.isProtected() 
								? IconRequest.create("ic_status_channel_offline_password", IconTheme.combine(c_offline_channel, theme))
								: IconRequest.create("ic_status_channel_offline", IconTheme.combine(c_offline_channel, theme));
					}
				} else {
					switch (contact.getType()) {
						case 3:
							return IconRequest.create("ic_status_group_online", IconTheme.combine(c_online_group, theme));
						case 4:
							return IconRequest.create("ic_status_adhoc_online", IconTheme.combine(c_online_adhoc, theme));
						default:
							return c.isProtected() 
								? IconRequest.create("ic_status_channel_online_password", IconTheme.combine(c_online_channel, theme))
								: IconRequest.create("ic_status_channel_online", IconTheme.combine(c_online_channel, theme));
					}
				}

			case 0:
				// A user shows real presence only when authorized, visible and not hidden; failing
				// any of these gives the awaiting-authorization icon whatever the status.
				if (contact.isAuthorized() && contact.isVisible() && !contact.isHidden()) {
					// Status 1 standby is green, 2 online, 3 busy, 4 away and 5 headphones; any
					// other value, including 0, is offline grey.
					switch (status) {
						case 1:
							return IconRequest.create("ic_status_user_standby", IconTheme.combine(c_online_user, theme));
						case 2:
							// Gateway users get their own icon
							if ((contact.getFlags() & 0x100000) != 0) { 
								return IconRequest.create("ic_status_gateway_online", IconTheme.combine(c_online_hotspot, theme));
							}
							return IconRequest.create("ic_status_user_online", IconTheme.combine(c_online_user, theme));
						case 3:
							return IconRequest.create("ic_status_user_busy", IconTheme.combine(c_busy, theme));
						case 4:
							return IconRequest.create("ic_status_user_away", IconTheme.combine(c_standby, theme));
						case 5:
							return IconRequest.create("ic_status_user_headphones", IconTheme.combine(c_online_user, theme));
						default:
							return IconRequest.create("ic_status_user_offline", IconTheme.combine(c_offline_user, theme));
					}
				}
				return IconRequest.create("ic_status_user_awaiting_authorization", IconTheme.combine(c_offline_user, theme));
		}

		// Types outside 0, 1, 3 and 4 fall back to the awaiting-authorization icon.
		return IconRequest.create("ic_status_user_awaiting_authorization", IconTheme.combine(c_offline_user, theme));
	}

	/**
	 * Returns the roster user when one exists. Otherwise a new offline placeholder is built and
	 * not added to the roster, except for the own name, where the shared selfContact is reused and
	 * its auth token is refreshed from the account on each call. An empty name gives null.
	 */
	protected static User getOrCreateContact(String contactName) {
		if (!ImageUtils.isEmpty(contactName)) {
			ClientCore client = SeldezoClientHelper.getClient();
			User user = client.getContacts().findUser(contactName);

			if (user == null) {
				if (!Contact.namesEqual(contactName, client.getOwnUsername())) {
					user = new User(contactName, "", 0);
					user.setOnline(false);
				} else {
					// The own user is created once and reused
					user = selfContact;
					if (user == null) {
						user = new User(contactName, "", 0);
						user.setOnline(false);
						selfContact = user;
					}
					user.setAuthToken(client.getAccount().getAuthToken());
				}
			}
			return user;
		}
		return null;
	}

	/**
	 * invokedBy fills %moderator% and channel fills %name%; %contact% and %channel% become empty
	 * text.
	 */
	public static SpannableStringBuilder getFormattedText(String key, String name, String[] users, String invokedBy, long duration, String channel) {
		Strings host = AppGlobals.getNetworkFactory();
		String text = host.getString(key);
		return formatTextWithSpans(false, text, name, users, null, null, invokedBy, duration, channel, false);
	}

	public static SpannableStringBuilder formatText(boolean secondary, String key, String name, String[] users, String other, long duration, String channel, boolean bold) {
		Strings host = AppGlobals.getNetworkFactory();
		String text = host.getString(key);
		return formatTextWithSpans(secondary, text, name, users, null, null, other, duration, channel, bold);
	}

	/**
	 * Each placeholder becomes an item holding its start in text, its length and its replacement.
	 * The items are sorted by start and stitched together with the literal text between them, each
	 * replacement carrying its own span. part1 to part4 fill %contact%, %channel%, %moderator% and
	 * %name%.
	 */
	private static SpannableStringBuilder formatTextWithSpans(boolean secondary, String text, String name, String[] users, String part1, String part2, String part3, long duration, String part4, boolean bold) {	
		Strings host = AppGlobals.getNetworkFactory();

		// Convert time.
		if (duration >= 0) {
			text = text.replace("%time%", host.formatTimeAgo(duration, 1, false, true, false));
		}

		ArrayList<SortableTextItem> items = new ArrayList<SortableTextItem>();

		// Format the main part.
		int j = text.indexOf("%user%");
		if (j >= 0) {
			StringBuilder builder = new StringBuilder();
			if (!ImageUtils.isEmpty(name)) {
				builder.append(" ");
				items.add(new SortableTextItem(j, 1, getUserLabel(name)));
			}
			if (users != null) {
				for (String u : users) {
					if (builder.length() > 0) {
						builder.append(", ");
					}
					builder.append(" ");
					items.add(new SortableTextItem(j + builder.length() - 1, 1, getUserLabel(u)));
				}
			}
			String newText = text.substring(0, j) + builder.toString() + text.substring(j + 6);
			text = newText;
		}
		// The first pair of '#' marks a highlighted segment whose hashes are dropped; a single '#'
		// is left as literal text.
		int i1 = text.indexOf('#');
		if (i1 >= 0) {
			int i2 = text.indexOf('#', i1 + 1);
			if (i2 > i1) {
				items.add(new SortableTextItem(i1, i2 - i1 + 1, text.substring(i1 + 1, i2)));
			}
		}
		// Only the first occurrence of each placeholder is replaced; the lengths 9, 9, 11 and 6
		// equal the token lengths, so the stitching resumes right after each token.
		j = text.indexOf("%contact%");
		if (j >= 0) {
			items.add(new SortableTextItem(j, 9, part1 != null ? part1 : ""));
		}
		j = text.indexOf("%channel%");
		if (j >= 0) {
			items.add(new SortableTextItem(j, 9, part2 != null ? part2 : ""));
		}
		j = text.indexOf("%moderator%");
		if (j >= 0) {
			items.add(new SortableTextItem(j, 11, part3 != null ? getUserLabel(part3) : ""));
		}
		j = text.indexOf("%name%");
		if (j >= 0) {
			items.add(new SortableTextItem(j, 6, part4 != null ? part4 : ""));
		}

		SpannableStringBuilder str = new SpannableStringBuilder();

		if (!items.isEmpty()) {
			// The comparator is created once and stored on SortableTextItem. The stitching below
			// relies on items being ordered by start offset.
			ObjectComparator sort = SortableTextItem.getSortComparator();
			if (sort == null) {
				sort = new SortKeyComparator();
				SortableTextItem.setSortComparator(sort);
			}
			Collections.sort(items, sort);
			for (int i = 0; i < items.size(); i++) {
				SortableTextItem item = items.get(i);
				if (i == 0) {
					if (item.getKey() != 0) {
						str.append(text.substring(0, item.getKey()));
					}
				} else {
					SortableTextItem itemPrevious = items.get(i - 1);
					// Copies the literal gap from the previous item's end (key plus length) to
					// this item's start.
					if (item.getKey() > (itemPrevious.getKey() + itemPrevious.getIndex())) {
						String tmp = text.substring(itemPrevious.getKey() + itemPrevious.getIndex(), item.getKey());
						str.append(tmp);
					}
				}
				int pos = str.length();
				str.append(item.getText());
				TextAppearanceSpan span = null;
				// Bold takes precedence over secondary; otherwise the contact style follows the
				// light or dark theme setting.
				if (bold) {
					span = getBoldSpan();
				} else if (secondary) {
					span = new TextAppearanceSpan(SeldezoBaseApplication.getInstance(), R.style.TextView_Black_Contact);
				} else {
					boolean darkTheme = !AppGlobals.config.getLightTheme().getValue();
					int style = darkTheme ? R.style.TextView_White_Contact : R.style.TextView_Black_Contact;
					span = new TextAppearanceSpan(SeldezoBaseApplication.getInstance(), style);
				}
				str.setSpan(span, pos, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			// Appends everything after the last item's token.
			SortableTextItem item = items.get(items.size() - 1);
			int tailPos = item.getKey() + item.getIndex();
			str.append(text.substring(tailPos));
		} else {
			// With no placeholders, the text is returned unchanged and carries no spans.
			str.append(text);
		}
		return str;
	}

	public static TextAppearanceSpan getBoldSpan() {
		return new TextAppearanceSpan(SeldezoBaseApplication.getInstance(), R.style.BoldTextStyle);
	}

	public static TextAppearanceSpan getContactSecondaryStyle() {
		boolean darkTheme = !AppGlobals.config.getLightTheme().getValue();
		int style = darkTheme ? R.style.TextView_White_Contact_Secondary : R.style.TextView_Black_Contact_Secondary;
		return new TextAppearanceSpan(SeldezoBaseApplication.getInstance(), style);
	}

	/**
	 * Returns null when the string resource is missing or empty, or when user is null. The
	 * template must contain %user%, while %name% is optional; both replacements are made bold.
	 */
	public static SpannableStringBuilder formatTwoUserText(String key, String name, String user) {
		Strings host = AppGlobals.getNetworkFactory();
		String text = host.getString(key);
		if (StringHelpers.isNullOrEmpty(text) || user == null) {
			return null;
		}
		SortableTextItem itemName = null;
		int nameIndex = text.indexOf("%name%");
		if (nameIndex >= 0) {
			itemName = new SortableTextItem(nameIndex, 6, name);
		}
		int userIndex = text.indexOf("%user%");
		// k is the start of whichever placeholder comes first, so everything before it is copied
		// as plain text.
		int k = nameIndex < 0 ? userIndex : Math.min(nameIndex, userIndex);
		SortableTextItem itemUser = new SortableTextItem(userIndex, 6, user);
		SpannableStringBuilder str = new SpannableStringBuilder(text.substring(0, k));
		// The two orders are built separately so the text between the placeholders is copied once.
		// Example: "%name% added %user%" has nameIndex 0 and userIndex 13, which gives bold name,
		// " added ", then bold user. A missing %name% (index -1) also takes this branch.
		if (nameIndex < userIndex) {
			if (itemName != null) {
				k = str.length();
				str.append(itemName.getText());
				str.setSpan(ContactNames.getBoldSpan(),  k, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				str.append(text.substring(nameIndex + itemName.getIndex(), userIndex));
			}

			k = str.length();
			str.append(itemUser.getText());
			str.setSpan(ContactNames.getBoldSpan(), k, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			str.append(text.substring(userIndex + itemUser.getIndex()));
		} else {
			k = str.length();
			str.append(itemUser.getText());
			str.setSpan(ContactNames.getBoldSpan(), k, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

			if (itemName != null) {
				str.append(text.substring(userIndex + itemUser.getIndex(), nameIndex));

				k = str.length();
				str.append(itemName.getText());
				str.setSpan(ContactNames.getBoldSpan(), k, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				str.append(text.substring(nameIndex + itemName.getIndex()));
			} else {
				str.append(text.substring(userIndex + itemUser.getIndex()));
			}
		}
		return str;
	}

	/**
	 * Null or unnamed users give null. The own account is matched ignoring case and shown as the
	 * localized "you"; otherwise the roster display name is preferred over the channel user's own
	 * display name.
	 */
	public static String getContactLabel(ChannelUser channelUser) {
		if (channelUser == null) {
			return null;
		}

		String userName = channelUser.getName();
		if (ImageUtils.isEmpty(userName)) {
			return null;
		}

		ClientCore client = SeldezoClientHelper.getClient();
		String selfUserName = client.getOwnUsername();
		if (userName.equalsIgnoreCase(selfUserName != null ? selfUserName : "")) {
			Strings host = AppGlobals.getNetworkFactory();
			return host.getString("contacts_you");
		}

		User contact = client.getContacts().findUser(userName);
		if (contact != null) {
			return contact.getDisplayName();
		}

		return channelUser.getDisplayName();
	}

	/**
	 * Same resolution as getContactLabel, but compared with Contact.namesEqual; a user not in the
	 * roster is shown by the raw name.
	 */
	public static String getUserLabel(String userName) {
		if (ImageUtils.isEmpty(userName)) {
			return null;
		}

		ClientCore client = SeldezoClientHelper.getClient();
		if (Contact.namesEqual(userName, client.getOwnUsername())) {
			Strings host = AppGlobals.getNetworkFactory();
			return host.getString("contacts_you");
		}

		User contact = client.getContacts().findUser(userName);
		if (contact == null) {
			return userName;
		}

		return contact.getDisplayName();
	}

	public static String getAlias(User user) {
		return user.getLabel();
	}

	/**
	 * The disconnect branch names the other user through %user%, while the other branch speaks to
	 * the local user and passes no name. A duration of -1 leaves %time% untouched, and every
	 * replacement is bold.
	 */
	public static SpannableStringBuilder getEmergencyText(String username, boolean initiatedByClient, boolean isDisconnect, ConnectionState emergency) {
		ConnectionState state = ConnectionState.DISCONNECT;
		String value;
		if (isDisconnect) {
			if (initiatedByClient) {
				value =  "history_emergency_initiated";
			} else {
				value = (emergency == state) ? "history_emergency_user_disconnected" : "history_emergency_ended";
			}
			return ContactNames.formatText(false, value, username, null, null, -1, null, true);
		}
		if (initiatedByClient) {
			value = "history_emergency_initiated_by_you";
		} else {
			value = (emergency == state) ? "history_emergency_you_disconnected" : "history_emergency_ended_by_you";
		}
		return ContactNames.formatText(false, value, null, null, null, -1, null, true);
	}

	/**
	 * Prefers the profile description when it is non-empty and differs from name; otherwise it
	 * uses the profile's own name. Example: with name "ann" and description "ann", the result is
	 * the profile name. It returns "" rather than null.
	 */
	public static String getAlternateName(Contact contact, String name) {
		String text = null;
		if (contact != null) {
			ContactBase base = contact.getProfile();
			if (base != null) {
				UserInfo info = (UserInfo)base;
				String profileName = info.getDescription();
				if ((profileName == null || !profileName.equals(name != null ? name : "")) && !ImageUtils.isEmpty(profileName)) {
					text = profileName;
				}
				if (ImageUtils.isEmpty(text)) {
					String fallback = base.getName();
					if (!ImageUtils.isEmpty(fallback)) {
						text = fallback;
					}
				}
			}
		}
		if (text == null) {
			text = "";
		}
		return text;
	}

	/**
	 * Picks the small or large status icon dimension in pixels.
	 */
	public static int getStatusIconSize(boolean small) {
		return ListViews.getDimensionPixelSize(small ? R.dimen.contact_status_icon_size_small : R.dimen.contact_status_icon_size_large);
	}

	public static String getStatusText(Contact contact, boolean loading, boolean removed, boolean hidden, int ago, ContactRow.ContactViewMode mode) {
		if (contact == null) {
			return null;
		}

		// Special contacts of type 0 always show the echo hint instead of a state.
		if (contact.getType() == 0 && app.roster.ContactList.isSpecialContact(contact.getName())) {
			return AppGlobals.getNetworkFactory().getString("echo_hint");
		}

		boolean isAuthorized = true;
		String authToken = null;
		boolean isRemote = contact.isVisible();
		if (contact.getType() == 0) {
			if (!(removed || hidden)) {
				User user = (User)contact;
				isAuthorized = user.isAuthorized();
				if (isAuthorized) {
					// For an authorized user that is neither removed nor hidden, and when ago is
					// neither 0 nor 1, a non-empty auth token string is returned as the status
					// text.
					if ((ago != 0) && (ago != 1)) {
						authToken = user.getAuthToken();
					}
				}
			}
		}
		if (!ImageUtils.isEmpty(authToken)) {
			return authToken;
		}

		// In channel-user lists, a non-visible contact that is neither removed nor hidden gets no
		// status line.
		if (mode == ContactRow.ContactViewMode.CHANNEL_USERS) {
			if (!isRemote && !removed && !hidden) {
				return null;
			}
		}

		return AppGlobals.getNetworkFactory().formatContactState(contact.getType(), ago, isAuthorized, isRemote, loading, removed, hidden);
	}

	/**
	 * The channel name fills %name% in bold.
	 */
	public static SpannableStringBuilder getShiftEndText(String channelName) {
		return formatText(false, "history_shift_end", null, null, null, -1, channelName, true);
	}

	public static int getBadge() {
		return ListViews.getDimensionPixelSize(R.dimen.contact_profile_side_status_icon_size);
	}

	public static int getLastSeenTime() {
		return ListViews.getDimensionPixelSize(R.dimen.list_item_text);
	}

	/**
	 * The placeholder person icon is sized by the list item text dimension returned from
	 * getLastSeenTime.
	 */
	public static Drawable getDefaultPersonIcon() {
		return IconHelper.loadDrawable("ic_person", IconStyle.DEFAULT_SECONDARY, getLastSeenTime());
	}

	/**
	 * Ignores a null view; an id absent from the view yields null, which configureTextView also
	 * ignores.
	 */
	public static void setTextViewById(View view, int id, boolean ellipis) {
		if (view == null) {
			return;
		}
		TextView textView = (TextView)view.findViewById(id);
		configureTextView(textView, ellipis);
	}

	/**
	 * Drops font padding and extra line spacing. Ellipsis is only ever switched on here, never
	 * reset when false.
	 */
	public static void configureTextView(TextView textView, boolean ellipsis) {
		if (textView == null) {
			return;
		}
		textView.setIncludeFontPadding(false);
		textView.setLineSpacing(0, 1.0f);
		if (ellipsis) {
			textView.setEllipsize(TextUtils.TruncateAt.END);
		}
	}

	/**
	 * Ids that are not in the container are skipped silently.
	 */
	public static void configureNameViews(View container) {
		setTextViewById(container, R.id.name_text, true);
		setTextViewById(container, R.id.name_votes_up, false);
		setTextViewById(container, R.id.name_votes_down, false);
		setTextViewById(container, R.id.name_more, true);
		setTextViewById(container, R.id.name_title, true);
		setTextViewById(container, R.id.name_pending, false);
		setTextViewById(container, R.id.desc, false);
		setTextViewById(container, androidx.loader.R.id.text, false);
		setTextViewById(container, R.id.data, false);
		setTextViewById(container, R.id.more, false);
		setTextViewById(container, R.id.info_text, true);
		setTextViewById(container, R.id.info_more, false);
		// This later call for desc turns on end ellipsis that the earlier call left unchanged.
		setTextViewById(container, R.id.desc, true);
	}

	/**
	 * firstSpan is the template text itself, not a resource key. secondSpan fills %contact% and
	 * channel fills %channel%; bold is passed, so it overrides the secondary style.
	 */
	public static SpannableStringBuilder getUserLine(String firstSpan, String secondSpan, String channel) {
		return formatTextWithSpans(true, firstSpan, null, null, secondSpan, channel, null, -1, null, true);
	}

	/**
	 * A null contact yields the localized "you" when whoAreYou is false, or "" when it is true.
	 * Any non-null contact always yields its display name, possibly "".
	 */
	public static String getDisplayLabel(Contact contact, boolean whoAreYou) {
		String name = "";
		if (!whoAreYou) {
			name = AppGlobals.getNetworkFactory().getString("contacts_you");
		}
		if (contact == null) {
			return name;
		}
		String displayName = getContactDisplayNameOrEmpty(contact);
		if (displayName != null) {
			name = displayName;
		}
		return name;
	}

	/**
	 * contact must be non-null, and only types 0 and 1 can get an image. cacheHolder is enabled up
	 * front and disabled only when an asynchronous request is actually sent. A null return means
	 * no image was obtained, and callers then fall back to a local image.
	 */
	public static RefCountedHandle requestTileIcon(Contact contact, BooleanHolder refreshHolder, ProfileListener profileListener, Object listenerTag, ImageListener imageListener, boolean settingsCache, BooleanHolder cacheHolder, boolean isCircular) {
		RefCountedHandle tile = null;
		if (cacheHolder != null) {
			cacheHolder.setEnabled(true);
		}
		int type = contact.getType();
		if (type == 0 || type == 1) {
			// A contact with a custom image gets it created at once, with no profile lookup.
			if (!contact.hasDefaultImage()) {
				return ProfileImageLoader.createProfileImage(isCircular, contact);
			}
			ClientCore client = SeldezoClientHelper.getClient();
			String current = client.getAccount().getServerName();
			ContactRecord record = contact.getProfile();
			// Profile data is fetched only when the contact lacks it and is not the own user.
			// Visible contacts enqueue an asynchronous disk load reporting to profileListener,
			// while others read synchronously when the record is absent or has a created time
			// below 1.
			if (!contact.hasProfileInfo() && (type != 0 || !contact.hasName(client.getOwnUsername()))) {
				if (contact.isVisible()) {
					client.getDiskProfileCache().enqueue(contact.getName(), current, contact.getType(), profileListener, listenerTag, refreshHolder);
				} else if (record == null || record.getCreatedTime() < 1) {
					// No profile yet, read it from the disk profile cache
					record = client.getDiskProfileCache().read(contact.getName(), current, type);
				}
				contact.hasProfile(record);
			}
			// A record whose created time is exactly 1 is neither re-read above nor requested
			// here.
			if (record != null && record.getCreatedTime() > 1) {
				// settingsCache selects the picture cache; otherwise the presence state serves the
				// request. Nothing is sent while the chosen one is not running.
				MessageSender icons = (MessageSender) (settingsCache ? client.getPictureCache() : client.getPresenceState());
				// async request for the image
				if (icons.isRunning()) {
					if (cacheHolder != null) {
						cacheHolder.setEnabled(false);
					}
					tile = icons.sendRequest(record, current, imageListener, listenerTag, refreshHolder);
				}
			}
		}
		return tile;
	}

	@Override
	public void onImage(Object tag, int imageId, String imageName, RefCountedHandle tile) {
		if (tag != null) {
			LoadRequests.LoadRequest request = LoadRequests.obtain();
			request.initWithResource(imageId, imageName, this, tag, tile);
			SeldezoBaseApplication.getInstance().postDelayedRunnable(request, 0);
		}
	}

	@Override
	public void onNoImage(Object tag, int imageId, String imageName) {
	}

	@Override
	public void onProfileLoaded(Object tag, String name, int itemType, ContactBase profile) {
		if (tag != null && name != null) {
			LoadRequests.LoadRequest request = LoadRequests.obtain();
			request.initWithSource(itemType, name, this, tag, profile);
			SeldezoBaseApplication.getInstance().postDelayedRunnable(request, 0);
		}
	}

	@Override
	public void onProfileMissing(Object tag, String profileName, int profileType) {
	}

	@Override
	public void onContactLoaded(app.ptt.addressbook.Contact item, View view, RefCountedHandle tile) {
	}

	/**
	 * viewMode is not used, and no override name is passed.
	 */
	protected void bindProfileImageForList(View container, ProfileImageView imageView, boolean updateImage, boolean forceImages, 
		ClientCore application, ContactRow.ContactViewMode viewMode, boolean isCircular) {		

		bindProfileImage(container, imageView, updateImage, forceImages, application, isCircular, null);
	}

	@Override
	public void onResourceLoaded(int type, String name, View view, RefCountedHandle tile) {
		Contact contact = getContact();
		if (contact != null && view != null) {
			String tagId = (String)view.getTag();
			if (!contact.hasId(tagId)) {
				return;
			}

			NetworkProfile hotspot = null;
			if (contact instanceof User) {
				ChannelUser user = ((User)contact).getSettings();
				if (user != null) {
					hotspot = user.getLocation();
				}
			} else if (contact instanceof ChannelWithSettings) {
				hotspot = ((ChannelWithSettings)contact).getHotspot();
			}

			// Contacts with a hotspot accept only type 1 images, which go to the primary image
			// after pendingRequest is released.
			if (hotspot != null) {
				if (type == 1) {
					isAdmin();
					ProfileImageView imageView = findPrimaryProfileImage(view);
					if (imageView == null || !imageView.isAttached()) {
						return;
					}
					imageView.setOnlyTileIcon(tile, Contact.buildId(name, type));
				}
			} else {
				ProfileImageView imageView = findProfileImage(view);
				if (imageView == null || !imageView.isAttached()) {
					return;
				}
				// Ad-hoc contacts accept only type 0 images. Each goes into the tile whose key
				// matches, and only that tile's holder is released.
				if (contact.getType() == 4) {
					if (type != 0) {
						return;
					}
					// Put the image into the matching tile and drop the request that loaded it
					int key = imageView.setTileForKey(Contact.buildId(name, type), tile);
					if (key >= 0 && tileRequests != null && key < tileRequests.length) {
						BooleanHolder holder = tileRequests[key];
						if (holder != null) {
							tileRequests[key] = null;
							holder.setEnabled(true);
						}
					}
					return;
				}
				// Other contacts accept only images of their own type; all pending holders are
				// released before the single icon is set.
				if (type != contact.getType()) {
					return;
				}
				getUpdateTime();
				imageView.setOnlyTileIcon(tile, Contact.buildId(name, type));
			}
		}
	}

	@Override
	public void onSourceLoaded(int profileId, String profileName, View view, ContactBase profile) {
		// The unsubscribe hook can veto applying any loaded profile.
		if (!unsubscribe()) {
			return;
		}

		ProfileImageView imageView = findProfileImage(view);
		if (imageView == null) {
			return;
		}

		Contact contact = getContact();
		if (contact != null && profile != null && view != null) {
			String tagId = (String)view.getTag();
			if (!contact.hasId(tagId)) {
				return;
			}

			ClientCore client = SeldezoClientHelper.getClient();
			String current = client.getAccount().getServerName();
			if (contact.getType() == 4) {
				// Ad-hoc tiles are filled only under auto-login and for profile id 0, and only
				// when the profile's key maps to a tracked tile.
				if (!client.isAutoLogin() || profileId != 0) {
					return;
				}
				int key = imageView.indexOfKey(Contact.buildId(profileName, profileId));
				if (key < 0 || tileRequests == null || key >= tileRequests.length) {
					return;
				}

				MessageSender icons = (MessageSender) client.getPresenceState();
				BooleanHolder pendingRequest = tileRequests[key];
				// Reuses that tile's holder for the icon request. An immediate result replaces the
				// tile, clears the slot and is released once handed to the view, as elsewhere in
				// this class.
				RefCountedHandle image = icons.sendRequest(profile, current, this, view, pendingRequest);
				if (image != null) {
					imageView.replaceTile(key, image);
					tileRequests[key] = null;
					image.release();
				}
			} else {
				// The profile must match the contact's type and name before it updates the
				// contact.
				if (!contact.isSameTypeAndName(profileId, profileName)) {
					return;
				}
				contact.updateProfile(profile);
				// For a favorite under auto-login, a fresh single holder tracks the icon request;
				// an immediate result is shown and tileRequests is cleared again.
				if (profile.isFavorite() && client.isAutoLogin()) {
					tileRequests = new BooleanHolder[] { new BooleanHolder(false) };
					MessageSender icons = (MessageSender) client.getPresenceState();

					BooleanHolder pendingRequest = tileRequests[0];
					RefCountedHandle tileIcon = icons.sendRequest(profile, current, this, view, pendingRequest);
					if (tileIcon != null) {
						imageView.setOnlyTileIcon(tileIcon, Contact.buildId(profileName, profileId));
						tileRequests = null;
						tileIcon.release();
					}
				}
				// Profile ids 0 and 1 trigger the status view hook.
				if (profileId == 1 || profileId == 0) {
					onStatusViewUpdated(view);
				}
			}
		}
	}

	/**
	 * Enables and forgets pendingRequest, so the holder is released at most once.
	 */
	protected void isAdmin() {
		BooleanHolder pendingRequest = this.pendingRequest;
		if (pendingRequest != null) {
			pendingRequest.setEnabled(true);
			this.pendingRequest = null;
		}
	}

	/**
	 * Enables every still-tracked holder and forgets the array. Binding calls this before tracking
	 * new requests, so holders from a previous binding are released and never mixed with new ones.
	 */
	protected void getUpdateTime() {
		if (tileRequests == null) {
			// no pending requests
			return;
		}
		for (int i = 0; i < tileRequests.length; i++) {
			BooleanHolder cancelHolder = tileRequests[i];
			if (cancelHolder != null) {
				tileRequests[i] = null;
				cancelHolder.setEnabled(true);
			}
		}
		tileRequests = null;
	}

	/**
	 * With this default, the callbacks return early and bindProfileImage only clears the container
	 * tag.
	 */
	protected Contact getContact() {
		return null;
	}

	/**
	 * A null result makes onResourceLoaded ignore hotspot images.
	 */
	protected ProfileImageView findPrimaryProfileImage(View containerView) {
		return null;
	}

	/**
	 * A null result makes onResourceLoaded and onSourceLoaded return without changes.
	 */
	protected ProfileImageView findProfileImage(View containerView) {
		return null;
	}

	/**
	 * When true, bindProfileImage shows a local image and makes no requests.
	 */
	protected boolean useTiles() {
		return false;
	}

	/**
	 * When false, bindProfileImage skips custom and favorite icons and falls back to the local
	 * image.
	 */
	protected boolean shouldLoadIcons(boolean forImageLoading) {
		return true;
	}

	protected void onStatusViewUpdated(View containerView) {
	}

	/**
	 * Selects an asynchronous disk-cache enqueue over a synchronous read in bindProfileImage.
	 */
	protected boolean isUsingStreamedIcons() {
		return false;
	}

	/**
	 * Gates both onSourceLoaded and the profile lookup in bindProfileImage.
	 */
	protected boolean unsubscribe() {
		return true;
	}

	protected void bindProfileImage(View containerView, ProfileImageView imageView, boolean updateImage, boolean forImageLoading, 
		ClientCore application, boolean isCircular, String imageContactName) {

		Contact contact = getContact();

		// The tag is set before any early return, so pending callbacks for a previous contact see
		// a mismatch; a null contact sets a null tag.
		containerView.setTag(contact != null ? contact.getId() : null);

		if (contact == null || imageView == null) {
			getUpdateTime();
			return;
		}

		// Without updateImage, the view is cleared of tiles, status and foreground instead of
		// being loaded.
		if (!updateImage) {
			getUpdateTime();
			imageView.clearTiles();
			imageView.setStatusDrawable(null, 0f);
			imageView.setForegroundDrawable(null);
			return;
		}

		if (useTiles()) {
			getUpdateTime();
			RefCountedHandle tile;
			if (imageContactName == null) {
				// An explicit imageContactName loads the image for that name with the contact's
				// type.
				tile = ProfileImageLoader.loadItemImage(contact, isCircular);
			} else {
				tile = ProfileImageLoader.loadImageByName(imageContactName, contact.getType(), isCircular);
			}
			imageView.setOnlyTileIcon(tile, contact.getId());
			tile.release();
			return;
		}

		IconNode tileIcon = null;
		int type = contact.getType();
		
		String current = application.getAccount().getServerName();

		if (type == 4) {
			getUpdateTime();
			// the icon in the list might be tile-based
			List<User> users = null;
			AdhocContactProvider main = AppGlobals.getMainScreen();
			if (main != null) {
				users = main.findContacts((AdhocConversation)contact);
			}
			if (users != null && !users.isEmpty()) {
				imageView.clearTiles();
				imageView.setTileCount(users.size());
				// create array of holders that track pending requests
				tileRequests = new BooleanHolder[users.size()];
				for (int i = 0; i < tileRequests.length; ++i) {
					tileRequests[i] = new BooleanHolder();
					User u = users.get(i);
					// The own user is marked online and given the account's auth token, which
					// getStatusText may then show.
					if (u.hasName(application.getOwnUsername())) {
						u.setOnline(true);
						u.setAwaitingAuth(true);
						u.setAuthToken(application.getAccount().getAuthToken());
					}
					RefCountedHandle tile;
					// Non-visible users get an icon request only when forImageLoading is set;
					// otherwise, or when the request yields nothing, a local image fills the tile.
					if (!u.isVisible() && !forImageLoading) {
						tile = null;
					} else {
						BooleanHolder pendingRequest = tileRequests[i];
						tile = requestTileIcon(u, pendingRequest, this, containerView, this, false, null, isCircular);
					}
					if (tile == null) {
						tile = ProfileImageLoader.loadItemImage(u, isCircular);
					}
					imageView.setTileIcon(i, tile, u.getId());
					tile.release();
				}
				return;
			}
		} else {
			getUpdateTime();

			// Only named users and channels (types 0 and 1) go through profile and icon loading;
			// other types get the local image.
			if (!ImageUtils.isEmpty(contact.getName()) && (type == 0 || type == 1)) {
				ContactBase profile = contact.getProfile();
				BooleanHolder pendingRequest;
				// The profile is looked up only when the contact lacks profile info, the hook
				// allows it and the contact is not visible. A read profile is stored on the
				// contact at once, while an enqueued one arrives through onProfileLoaded.
				if (!contact.hasProfileInfo() && unsubscribe() && !contact.isVisible()) {
					if (!isUsingStreamedIcons()) {
						if (profile == null || profile.getCreatedTime() < 1) {
							profile = application.getDiskProfileCache().read(contact.getName(), current, type);
						}
						pendingRequest = null;
					} else {
						pendingRequest = new BooleanHolder(false);
						application.getDiskProfileCache().enqueue(contact.getName(), current, type, this, containerView, pendingRequest);
					}
					if (profile != null) {
						contact.updateProfile(profile);
					}
				} else {
					pendingRequest = null;
				}
				boolean shouldLoadIcons = shouldLoadIcons(forImageLoading);
				if (shouldLoadIcons) {
					if (!contact.hasDefaultImage()) {
						tileIcon = ProfileImageLoader.createProfileImage(isCircular, contact);
					} else if (profile != null && profile.isFavorite()) {
						MessageSender icons = (MessageSender) application.getPresenceState();
						// A favorite profile needs a holder for its asynchronous request, so one
						// is created when the lookup above made none.
						if (pendingRequest == null) {
							pendingRequest = new BooleanHolder(false);
						}
						// async request for the icon
						tileIcon = icons.sendRequest(profile, current, this, containerView, pendingRequest);
						// Until the request answers, the tile already shown for this contact id is
						// kept.
						if (tileIcon == null) {
							tileIcon = imageView.findTile(contact.getId());
						}
					}
					// Tracks the single request so a later rebind or onResourceLoaded can release
					// it; the slot may hold null when nothing was requested.
					tileRequests = new BooleanHolder[] { pendingRequest };
				}
			}
		}

		// Any path that produced no icon falls back to the contact's local image.
		if (tileIcon == null) {
			tileIcon = ProfileImageLoader.loadItemImage(contact, isCircular);
		}
		imageView.setOnlyTileIcon(tileIcon, contact.getId());
		imageView.setForegroundDrawable(null);
		tileIcon.getFirstChild();
	}
}
