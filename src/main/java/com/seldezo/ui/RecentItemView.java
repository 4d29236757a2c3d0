/*
 * Renders one row of a recents list, either from a ChatItem history entry or, when there is none,
 * from a contact alone. setItem stores the entry and hands its target, or the fallback
 * conversation, to setContact. updateState derives name, counter, event type, location and message
 * text, time text and the unread flag into fields. The ContactRow hooks read these fields when
 * binding the row's buttons, direction and status icon, image preview, subtitle and info texts. A
 * weakly held ContactEventListener is told about visibility changes of rows whose contact has
 * unread items.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.device.Clock;
import app.chat.item.ChatItem;
import app.history.HistoryManager;
import app.roster.AdhocConversation;
import app.roster.ChannelWithSettings;
import app.roster.ChannelUser;
import app.roster.Contact;
import app.uri.UriParser;

import com.seldezo.client.core.ClientCore;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.cache.IconStyle;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;
import com.seldezo.ui.contacts.HistoryTextFactory;
import com.seldezo.ui.viewevents.ViewVisibilityListener;

import java.lang.ref.WeakReference;

class RecentItemView extends ContactRow implements ViewVisibilityListener
{
	public static final int UNSET_TYPE = 0;

	/**
	 * Read once when the class loads; updateState formats it with the author's display name and
	 * the time text.
	 */
	private static final String authorFormat = AppGlobals.getNetworkFactory().getString("recents_channel_author_format");

	/**
	 * Taken from history.hasEmergencyId(); it decides whether a type 512 location goes to the
	 * subtitle or to isPending.
	 */
	private boolean unread;
	private ChatItem history;
	/**
	 * Held weakly so the row does not keep its listener reachable.
	 */
	private WeakReference<ContactEventListener> listener;
	private String locationText;
	private String messageText;
	/**
	 * Copy of the history entry's type, or UNSET_TYPE when the row has no entry.
	 */
	private int eventType;
	private long timestamp;
	private String timeText;

	public RecentItemView()
	{
	}

	@Override
	public void reset()
	{
		// Every derived field goes back to its empty state so a recycled view cannot show the
		// previous item's data.
		super.reset();
		history = null;
		listener = null;
		eventType = UNSET_TYPE;
		locationText = null;
		messageText = null;
		timestamp = 0;
		timeText = null;
		unread = false;
	}

	@Override
	protected void updateCrosslink(View view)
	{
		bindCrosslink(view);
	}

	@Override
	protected void hideButton(ImageButton view)
	{
		// With no contact the button is hidden, untagged and not clickable.
		if (contact == null)
		{
			view.setOnClickListener(null);
			view.setTag(null);
			view.setFocusable(false);
			view.setClickable(false);
			view.setVisibility(View.GONE);
			view.setContentDescription("");
			return;
		}

		// A badge text key wins only when the counter is zero; the same key supplies the
		// accessibility text.
		String talk = contact.getBadge().getTextKey();
		if ((talk != null) && (counter == 0))
		{
			view.setOnClickListener(OpenTalkClickListener.INSTANCE);
			view.setTag(contact);
			view.setFocusable(false);
			view.setClickable(true);
			IconHelper.setIcon(view, "ic_record", IconStyle.RED, ContactNames.getLastSeenTime());
			view.setVisibility(View.VISIBLE);
			view.setContentDescription(AppGlobals.getNetworkFactory().getString(talk));
			return;
		}

		// Otherwise an unselected, named contact with a zero counter gets the history button,
		// tagged with the contact.
		if ((!selected) && (!ImageUtils.isEmpty(contact.getName())) && (counter == 0))
		{
			view.setOnClickListener(HistoryContactClickListener.INSTANCE);
			view.setTag(contact);
			view.setFocusable(false);
			view.setClickable(true);
			IconHelper.setIcon(view, "ic_user_list_history");
			view.setVisibility(View.VISIBLE);
			view.setContentDescription(AppGlobals.getNetworkFactory().getString("details_history"));
			return;
		}

		view.setOnClickListener(null);
		view.setTag(null);
		view.setFocusable(false);
		view.setClickable(false);
		view.setVisibility(View.GONE);
		view.setContentDescription("");
	}

	@Override
	protected void showExtraIcon(ImageView icon, boolean overlay)
	{
		// Direction defaults to incoming; style stays RED only on the paths that pick ic_error,
		// and every other path switches it to DEFAULT_SECONDARY.
		boolean to = true;
		String image = null;
		IconStyle style = IconStyle.RED;

		SeldezoBaseApplication app = SeldezoBaseApplication.getInstance();
		String ownName = app.getClient().getOwnUsername();

		if (history != null)
		{
			to = history.isIncoming();
			int type = history.getType();
			boolean pending = history.isPendingAction();
			int status = history.getStatus();
			// Outgoing entry in a type 0 contact that carries the own username as an alias; such
			// entries skip the uploading and sent icons for types 1, 2, 512 and 4096.
			boolean isAlias = ((!to) && (contact != null) && (contact.getType() == 0) && (contact.hasAlias(ownName)));

			// Outgoing kind 0 entries whose name equals the own username skip all status logic and
			// get a secondary outgoing arrow.
			if (to || (history.getKind() != 0) || !Contact.namesEqual(history.getName(), ownName))
			{
				// Type 8: status 5 is plain, while status 1 or a read count at or above
				// HistoryManager's limit counts as failed. A failed incoming entry with trust 1
				// shows the secondary arrow; any other failed entry shows the error icon.
				if (type == 8)
				{
					if (status == 5)
					{
						style = IconStyle.DEFAULT_SECONDARY;
					}
					else
					{
						int trust = history.getTrustLevel();
						if ((status == 1) || (history.getReadCount() >= HistoryManager.getItemLimit(type)))
						{
							if (to && (trust == 1))
							{
								style = IconStyle.DEFAULT_SECONDARY;
							}
							else
							{
								image = "ic_error";
							}
						}
						else
						{
							// For outgoing entries: trust other than 1 gives uploading, status 2
							// gives sent, 3 or 4 leave the outgoing arrow, and any other status
							// gives uploaded.
							if (!to)
							{
								if (trust != 1)
								{
									image = "ic_message_uploading";
								}
								else if (status == 2)
								{
									image = "ic_message_sent";
								}
								else if ((status != 3) && (status != 4))
								{
									image = "ic_message_uploaded";
								}
							}
							else if (trust != 1)
							{
								image = "ic_message_downloading";
							}
							style = IconStyle.DEFAULT_SECONDARY;
						}
					}
				}
				else if ((type == 2) || (type == 512) || (type == 4096))
				{
					// Types 2, 512 and 4096 get status icons only while pending and not in status
					// 5, using the same failure test as type 8.
					if (pending && (status != 5))
					{
						if ((status != 1) && (history.getReadCount() < HistoryManager.getItemLimit(type)))
						{
							if (!to && !isAlias)
							{
								if (status == 0)
								{
									image = "ic_message_uploading";
								}
								else if (status == 2)
								{
									image = "ic_message_sent";
								}
							}
							style = IconStyle.DEFAULT_SECONDARY;
						}
						else if (!to)
						{
							image = "ic_error";
						}
						else
						{
							style = IconStyle.DEFAULT_SECONDARY;
						}
					}
					else
					{
						style = IconStyle.DEFAULT_SECONDARY;
					}
				}
				else if (type == 1)
				{
					// Type 1 example: an outgoing pending entry in status 6 with no alias shows
					// uploading, and an incoming entry in status 6 shows downloading.
					if (!to)
					{
						if (pending)
						{
							if ((status == 1) || (history.getReadCount() >= HistoryManager.getItemLimit(type)))
							{
								image = "ic_error";
							}
							else
							{
								if (!isAlias)
								{
									if (status == 6)
									{
										image = "ic_message_uploading";
									}
									else if (status == 2)
									{
										image = "ic_message_sent";
									}
								}
								style = IconStyle.DEFAULT_SECONDARY;
							}
						}
						else
						{
							style = IconStyle.DEFAULT_SECONDARY;
						}
					}
					else
					{
						if (status == 6)
						{
							image = "ic_message_downloading";
						}
						style = IconStyle.DEFAULT_SECONDARY;
					}
				}
				else
				{
					style = IconStyle.DEFAULT_SECONDARY;
				}
			}
			else
			{
				style = IconStyle.DEFAULT_SECONDARY;
			}
		}
		else
		{
			// With no history entry, an ad-hoc conversation is outgoing when the own user invited
			// it; other contacts keep the incoming arrow.
			if (contact instanceof AdhocConversation)
			{
				AdhocConversation ac = (AdhocConversation)contact;
				to = !Contact.namesEqual(ac.getInvitedBy(), ownName);
			}
			style = IconStyle.DEFAULT_SECONDARY;
		}

		if (image == null)
		{
			image = to ? "ic_message_incoming" : "ic_message_outgoing";
		}

		icon.setVisibility(View.VISIBLE);
		int baseTime = ContactNames.getLastSeenTime();
		IconHelper.setIcon(icon, image, style, baseTime);
	}

	@Override
	protected void clearPicture(View button, HistoryImageView icon)
	{
		ClientCore client = AppGlobals.getClient();
		// The image preview applies only with a client, an icon, image messages allowed by config,
		// an unselected row and a type 8 entry; anything else goes to the base class.
		if ((client == null) ||
			(icon == null) ||
			(!AppGlobals.getConfig().getAllowImageMessage().getValue()) ||
			(history == null) ||
			(selected) ||
			(history.getType() != 8))
		{
			super.clearPicture(button, icon);
			return;
		}

		// Status 5 shows a cancel icon on a button that cannot be clicked.
		if (history.getStatus() == 5)
		{
			icon.reset();
			icon.setScaleType(ImageView.ScaleType.CENTER);
			IconHelper.setIcon(icon, "ic_cancel");
			button.setTag(null);
			button.setOnClickListener(null);
			button.setClickable(false);
			button.setContentDescription("");
		}
		else
		{
			icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The image is requested only when the icon is not already ready for this hid, so
			// rebinding the same entry does not fetch again; the key is set before the request.
			if (!icon.isReady(history.getHid(), false))
			{
				icon.setImageKey(history.getHid(), false);
				client.getMessages().requestImage(history, icon, client.getHistory(), false);
			}
			button.setTag(history);
			button.setOnClickListener(OpenImageClickListener.INSTANCE);
			button.setClickable(true);
			button.setContentDescription(AppGlobals.getNetworkFactory().getString("menu_open_image"));
		}

		// Both branches leave the button visible and not focusable.
		button.setFocusable(false);
		button.setVisibility(View.VISIBLE);
	}

	@Override
	protected void clearPin(ImageButtonEx button)
	{
		// The location button appears only for type 512 rows with an unselected, named contact,
		// and is tagged with the history entry.
		if ((eventType == 512) &&
			(contact != null) && (!selected) &&
			(!ImageUtils.isEmpty(contact.getName())))
		{
			button.setOnClickListener(TagClickListener.INSTANCE);
			button.setFocusable(false);
			button.setClickable(true);
			button.setTag(history);
			IconHelper.setIcon(button, "ic_user_list_location");
			button.setVisibility(View.VISIBLE);
			button.setContentDescription(AppGlobals.getNetworkFactory().getString("details_location"));
		}
		else
		{
			super.clearPin(button);
		}
	}

	@Override
	protected void clearRow(View row)
	{
		if (row == null)
			return;

		Contact profile = null;
		ContactClickListener listener = null;
		boolean canOpenContact = false;
		String title = "";

		// The profile opens only for unselected type 0 or 1 contacts with a name, and never for
		// admins or in the blocked-contacts view. Otherwise the defaults clear the row's listener,
		// tag, click state and description.
		if ((contact != null) && (!selected))
		{
			int type = contact.getType();
			if (((type == 0) || (type == 1)) && (!ImageUtils.isEmpty(contact.getName())))
			{
				if (SeldezoBaseApplication.getInstance().getClient().isCurrentUserAdmin() || (viewMode == ContactViewMode.USER_BLOCKED_CONTACTS))
				{
					// Admins and the blocked contacts list don't open the profile
				}
				else
				{
					profile = contact;
					listener = ContactClickListener.INSTANCE;
					canOpenContact = true;
					title = AppGlobals.getNetworkFactory().getString("details_profile");
				}
			}
		}

		row.setOnClickListener(listener);
		row.setTag(profile);
		row.setFocusable(false);
		row.setClickable(canOpenContact);
		row.setContentDescription(title);
	}

	/**
	 * Left empty, so no background is applied here.
	 */
	@Override
	protected void applyBackground(View view)
	{
	}

	@Override
	protected void onBeforeBind(View view)
	{
		// Only LinearLayoutEx rows take part; the row registers itself for visibility events only
		// while its contact has unread items, and clears the registration otherwise.
		if (!(view instanceof LinearLayoutEx))
			return;
		LinearLayoutEx ll = (LinearLayoutEx)view;
		ll.setVisibilityEvents((contact != null) && (contact.getUnreadCount() > 0) ? this : null);
	}

	@Override
	public void updateState()
	{
		if (history != null)
		{
			// The contact is re-read from the entry's target on each update, so it follows the
			// entry.
			contact = history.getTarget();
		}

		subtitle = null;

		// Without a contact every derived field is cleared and nothing else is computed.
		if (contact == null)
		{
			name = null;
			displayName = null;
			status = 0;
			counter = 0;
			locationText = null;
			messageText = null;
			eventType = UNSET_TYPE;
			timestamp = 0L;
			timeText = null;
			unread = false;
			return;
		}

		name = contact.getName();
		status = contact.getStatus();
		// hasVoice gives 0 for a disconnected channel, even when the badge holds a count.
		counter = hasVoice();

		if (history != null)
		{
			eventType = history.getType();
			// Types 2 and 512 fill locationText, types 4096 and 8 fill messageText, and any other
			// type leaves both null.
			locationText = (((eventType == 2) || (eventType == 512)) ? history.getText() : null);
			messageText = (((eventType == 4096) || (eventType == 8)) ? history.getText() : null);
			timestamp = history.getTimestamp();
			unread = history.hasEmergencyId();
			// The entry's own full name is used only while the contact is unresolved and that name
			// is non-empty.
			if (contact.isResolved() || ImageUtils.isEmpty(history.getFullName()))
			{
				displayName = ContactNames.getContactDisplayName(contact);
			}
			else
			{
				displayName = history.getFullName();
			}
			timeText = ListViews.formatTimeSpan(timestamp, Clock.getBaseTime());
			// For type 1 the author's display name is joined with the time span through
			// authorFormat; a missing author or empty name keeps the plain time text. The local
			// displayName hides the field.
			if (eventType == 1)
			{
				ChannelUser user = history.getAuthor();
				if (user != null)
				{
					String displayName = user.getDisplayName();
					if (!ImageUtils.isEmpty(displayName))
					{
						timeText = String.format(authorFormat, displayName, timeText);
					}
				}
			}
		}
		else
		{
			eventType = UNSET_TYPE;
			locationText = null;
			messageText = null;
			timestamp = contact.getTimestamp();
			unread = false;
			displayName = ContactNames.getContactDisplayName(contact);
			timeText = ListViews.formatTimeSpan(timestamp, Clock.getBaseTime());
		}
	}

	public void setItem(ChatItem history, AdhocConversation oldContact, boolean start)
	{
		this.history = history;

		// A null entry falls back to oldContact; either way the contact list view mode is used.
		if (history != null)
		{
			setContact(history.getTarget(), ContactViewMode.CONTACT_LIST, true, start);
		}
		else
		{
			setContact(oldContact, ContactViewMode.CONTACT_LIST, true, start);
		}
	}

	@Override
	public int getViewType()
	{
		return 2;
	}

	public ChatItem getChatItem()
	{
		return history;
	}

	@Override
	public void onVisibilityChanged(View view)
	{
		// Nothing happens when no listener is set or it has already been collected.
		if (listener == null)
			return;
		ContactEventListener l = listener.get();
		if (l == null)
			return;
		l.onItemChanged(history);
	}

	public boolean isSameItem(RecentItemView v)
	{
		// Compares contacts, not history entries; false when this row has no contact.
		return ((contact != null) && (contact.isSameContact(v.contact)));
	}

	public void setListener(ContactEventListener value)
	{
		listener = ((value != null) ? new WeakReference<ContactEventListener>(value) : null);
	}

	@Override
	protected CharSequence getSubtitleText()
	{
		// Type 2 always has a subtitle, and type 512 only when unread; an empty location gives the
		// default alert text, and otherwise the text is made clickable at the ranges UriParser
		// finds.
		if ((eventType == 2) || (eventType == 512 && unread))
		{
			if (ImageUtils.isEmpty(locationText))
			{
				return AppGlobals.getNetworkFactory().getString("default_call_alert_text");
			}
			return Clickify.clickifyRanges(locationText, UriParser.parse(locationText, 7));
		}

		return null;
	}

	@Override
	public CharSequence getInfoText()
	{
		return timeText;
	}

	@Override
	protected CharSequence getTitleText()
	{
		if (history == null)
			return null;
		// Only types 8192 (emergency) and 32768 (shift end) have a title; every other type gives
		// null.
		switch (eventType)
		{
			case 8192:
				return ContactNames.getEmergencyText(ContactNames.getContactLabel(history.getAuthor()), history.isEmergencyStarted(), history.isIncoming(), history.getEmergencyEndReason());
			case 32768:
				return ContactNames.getShiftEndText(history.getFullName());
		}
		return null;
	}

	@Override
	public CharSequence isPending()
	{
		// The counterpart of getSubtitleText: a type 512 entry that is not unread shows its
		// location here, or the default send-location text when it is empty.
		if ((eventType != 512) || (unread))
			return null;
		if (ImageUtils.isEmpty(locationText))
			return AppGlobals.getNetworkFactory().getString("send_location_default");
		return locationText;
	}

	@Override
	protected int hasVoice()
	{
		// Returns 0 with no contact or a disconnected channel, and the badge count otherwise.
		return ((contact == null) || ((contact instanceof ChannelWithSettings) && !(((ChannelWithSettings)contact).isConnected())) ? 0 : contact.getBadge().getCount());
	}

	@Override
	protected CharSequence getInfoText2()
	{
		// Only types 4096 and 8 have this text. Notification text built from the contact is
		// preferred, and the clickable message text is the fallback.
		if ((eventType != 4096) && (eventType != 8))
			return null;
		if (ImageUtils.isEmpty(messageText))
			return ImageUtils.emptyToNull(messageText);
		if (contact != null)
		{
			String cs = HistoryTextFactory.createNotificationText(contact.getName(),
				contact.isActive(),
				messageText,
				AppGlobals.getNetworkFactory());
			if (cs != null)
				return cs;
		}
		return Clickify.clickifyRanges(messageText, UriParser.parse(messageText, 7));
	}

	@Override
	protected boolean isUploadShown()
	{
		return true;
	}
}
