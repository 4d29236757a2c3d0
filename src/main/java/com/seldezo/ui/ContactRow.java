/*
 * Binds one roster contact to a recycled list-row view and clears what the row showed before. The
 * static factories build the concrete row kinds. setContact stores the contact, view mode and
 * flags, takes the counter from hasVoice and derives name, status, display name and subtitle
 * through updateState. createView inflates a layout picked by viewMode only when no convertView is
 * given, then populate fills each optional subview through protected hooks, most of which default
 * to null or hidden for subclasses to override. recycleList and resetAll detach and reset rows
 * when a list is torn down.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.packet.QueuedPacket;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.cache.IconStyle;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;

import app.cache.PictureCache;
import app.cache.RefCountedHandle;
import app.device.ObjectComparator;
import app.roster.ChannelWithSettings;
import app.roster.ChannelUser;
import app.roster.Contact;
import app.roster.NetworkProfile;
import app.roster.User;
import app.session.BooleanHolder;

import java.text.NumberFormat;
import java.util.List;

@SuppressLint({ "InlinedApi", "InflateParams" })
public abstract class ContactRow extends ContactNames implements ItemListAdapter.ListItem
{
	// Null until setContact runs and again after reset; every binding step checks it before use.
	protected Contact contact;

	@Override
	public Contact getContact()
	{
		return contact;
	}

	// Copied from the contact in updateState and passed to getStatusIcon in getAvatarDrawable.
	protected int status = 0;
	// Drives layout choice, icon sizes, focusability and which optional icons appear.
	protected ContactViewMode viewMode = ContactViewMode.CONTACT_LIST;
	protected String name;
	protected String subtitle;
	protected String displayName;
	protected boolean showStatus;
	protected boolean showIcons;
	protected boolean showAvatar;
	// Filled from hasVoice in setContact; bindCounter shows the badge only while it is positive.
	protected int counter;
	protected boolean selected;

	// reset runs before setContact so no field keeps a value from an earlier use.
	public static ContactRowPresenter createContactItem(Contact contact, ContactViewMode viewMode, boolean showStatus, boolean showAvatar)
	{
		ContactRowPresenter item = new ContactRowPresenter();
		item.reset();
		item.setContact(contact, viewMode, showStatus, showAvatar);
		return item;
	}

	public static InvitationItem createChannelItem(QueuedPacket entry, boolean isDoNotDisturbActive, boolean isMuted)
	{
		InvitationItem item = new InvitationItem();
		// The listener is cleared before the entry is set, so a new item starts with none.
		item.setListener(null);
		item.setEntry(entry, isDoNotDisturbActive, isMuted);
		return item;
	}

	public static SectionItem createUserItem(String title, String subtitle, boolean isDoNotDisturbActive, int recentsTime, boolean showAvatar)
	{
		return new SectionItem(title, null, isDoNotDisturbActive, recentsTime, showAvatar);
	}

	public static void resetAll(List<ItemListAdapter.ListItem> items)
	{
		// A null list is ignored, and only ContactRow items are reset; other list item kinds are
		// skipped.
		if (items != null)
		{
			for (int i = 0; i < items.size(); i++)
			{
				ItemListAdapter.ListItem item = items.get(i);
				if (item instanceof ContactRow)
				{
					ContactRow cr = (ContactRow)item;
					if (cr != null)
						cr.reset();
				}
			}
		}
	}

	private static void recycleViews(View view)
	{
		// The two image types are tested before ViewGroup, so a view matching either is reset and
		// any children it has are not walked.
		if (view instanceof HistoryImageView)
			((HistoryImageView)view).reset();
		else if (view instanceof ProfileImageView)
		{
			ProfileImageView image = ((ProfileImageView)view);
			image.clearTiles();
			image.setStatusDrawable(null, 0);
			image.setForegroundDrawable(null);
		}
		else if (view instanceof ViewGroup)
		{
			ViewGroup viewGroup = (ViewGroup)view;
			int pos = 0, cnt = viewGroup.getChildCount();
			while(pos < cnt)
			{
				View child = viewGroup.getChildAt(pos);
				recycleViews(child);
				++pos;
			}
		}
	}

	public static void recycleList(ListView lv)
	{
		if (lv == null)
			return;
		// Visible child rows are reset before the adapter is detached, while they are still
		// attached to the list.
		int i = 0;
		int n = lv.getChildCount();
		while (i < n)
		{
			recycleViews(lv.getChildAt(i));
			i++;
		}
		// The adapter is looked up before setAdapter(null) detaches it from the list.
		ItemListAdapter a = ListViews.getBaseAdapter(lv);
		try
		{
			// Any failure while detaching is swallowed so the adapter and item cleanup below still
			// run.
			lv.setAdapter(null);
		}
		catch (Throwable e)
		{
			// do nothing
		}
		if (a == null)
			return;
		// Items are taken out before the adapter is emptied and notified, then reset, so the list
		// no longer refers to them when their state is cleared.
		List<ItemListAdapter.ListItem> l = a.getItems();
		a.setItems(null);
		a.notifyDataSetChanged();
		resetAll(l);
	}

	public static ObjectComparator createSearchAdapter(boolean allowDuplicates)
	{
		return new ChannelComparator(false, allowDuplicates, false, false);
	}

	public static ObjectComparator hasUnread()
	{
		return new ChannelComparator(true, false);
	}

	// showAvatar is left as is here; setContact sets it on the next bind.
	public void reset()
	{
		getUpdateTime();
		isAdmin();
		this.contact = null;
		viewMode = ContactViewMode.CONTACT_LIST;
		status = 0;
		name = null;
		displayName = null;
		subtitle = null;
		showStatus = false;
		showIcons = false;
		counter = 0;
		selected = false;
	}

	@Override
	protected ProfileImageView findPrimaryProfileImage(View view)
	{
		return (ProfileImageView)view.findViewById(R.id.crosslink_profile);
	}

	@Override
	protected ProfileImageView findProfileImage(View view)
	{
		return (ProfileImageView)view.findViewById(R.id.thumbnail);
	}

	// Hides the picture area and removes its tag, listener, focus and description so a recycled
	// row does not keep the previous picture's click target.
	protected void clearPicture(View pictureParent, HistoryImageView picture)
	{
		if (pictureParent != null)
		{
			pictureParent.setTag(null);
			pictureParent.setOnClickListener(null);
			pictureParent.setFocusable(false);
			pictureParent.setClickable(false);
			pictureParent.setContentDescription("");
			pictureParent.setVisibility(View.GONE);
		}
		if (picture != null)
			picture.reset();
	}

	protected void clearPin(ImageButtonEx pin)
	{
		if (pin == null)
			return;
		pin.setTag(null);
		pin.setOnClickListener(null);
		pin.setFocusable(false);
		pin.setClickable(false);
		pin.setVisibility(View.GONE);
		pin.setContentDescription("");
	}

	// Delegates to clearRowViews, which also drops the view's tag, unlike clearViewState.
	protected void clearRow(View row)
	{
		clearRowViews(row);
	}

	protected void clearRowViews(View view)
	{
		if (view != null)
		{
			view.setOnClickListener(null);
			view.setFocusable(false);
			view.setClickable(false);
			view.setTag(null);
			view.setContentDescription("");
		}
	}

	protected void updateCrosslink(View crosslink)
	{
		clearViewState(crosslink);
	}

	// Leaves the tag and visibility as they are; populate sets the crosslink visibility after
	// calling this.
	protected void clearViewState(View view)
	{
		if (view != null)
		{
			view.setOnClickListener(null);
			view.setFocusable(false);
			view.setClickable(false);
			view.setContentDescription("");
		}
	}

	public void setOnline(boolean online)
	{
		// Sets selected; while selected is true, bindCounter hides the counter badge and populate
		// hides the unread count.
		selected = online;
	}

	@Override
	protected boolean shouldLoadIcons(boolean hasUpdates)
	{
		// The add and experiment modes always load icons; modes outside the six listed next never
		// do.
		if (viewMode == ContactViewMode.ADD_CONTACT
			|| viewMode == ContactViewMode.ADD_CHANNEL
			|| viewMode == ContactViewMode.CHANNEL_EXPERIMENT)
		{
			return true;
		}
		if (viewMode != ContactViewMode.CONTACT_LIST
				&& viewMode != ContactViewMode.TALK_SCREEN
			&& viewMode != ContactViewMode.CHANNEL_USERS
			&& viewMode != ContactViewMode.GROUP_USERS
			&& viewMode != ContactViewMode.NOTIFICATIONS
			&& viewMode != ContactViewMode.USER_BLOCKED_CONTACTS)
		{
			return false;
		}
		// Example: in CONTACT_LIST a contact with no profile, type 0 and hasUpdates false returns
		// false; the same contact with hasUpdates true returns true.
		return (this.contact != null && (hasUpdates || this.contact.hasProfile() || this.contact.getType() != 0));
	}

	protected void onBeforeBind(View root)
	{
	}

	protected void bindThumbnail(ProfileImageView profile, boolean isLandscape)
	{
		if (profile == null)
			return;

		// The status icon applies only in the five list-like modes, and only when isUploadShown is
		// true, which is the default.
		boolean statusIcon = isUploadShown() && (
			viewMode == ContactViewMode.CONTACT_LIST 
			|| viewMode == ContactViewMode.CHANNEL_USERS 
			|| viewMode == ContactViewMode.GROUP_USERS 
			|| viewMode == ContactViewMode.TALK_SCREEN
			|| viewMode == ContactViewMode.NOTIFICATIONS);
		// Exactly one of the two drawables is non-null at most: the main avatar in portrait, the
		// status badge in landscape.
		Drawable mainDrawable = isLandscape ? null : getAvatarDrawable(false);
		Drawable statusDrawable = isLandscape && statusIcon ? getAvatarDrawable(true) : null;

		profile.setImageDrawable(mainDrawable);
		// The badge spacing shrinks as the badge grows; for a badge size of 24 the dimension is
		// reduced by 2.
		profile.setStatusDrawable(statusDrawable, ListViews.getDimension(R.dimen.contact_profile_side_status_icon_spacing) - getBadge() / 12.0F);
	}

	protected void applyBackground(View root)
	{
		if (root == null)
			return;
		// Color 0 is transparent, so every other case clears a highlight a recycled row may still
		// carry.
		int color = 0;
		if (viewMode == ContactViewMode.CONTACT_LIST)
		{
			if (contact != null)
			{
				if (contact.isFavorite() || contact.isSelectedFlag())
					color = ContextCompat.getColor(root.getContext(), R.color.list_section_favorite);
			}
		}
		root.setBackgroundColor(color);
	}

	protected void bindCrosslink(View crosslink)
	{
		if (crosslink == null)
			return;
		Contact contact = this.contact;
		String description = "";
		NetworkProfile networkInfo = null;
		View.OnClickListener listener = null;
		if (contact != null)
		{
			// The location comes from a channel's hotspot or, for a user, from the location in its
			// settings; any other contact type gets none.
			NetworkProfile loc = null;
			if (contact instanceof ChannelWithSettings)
				loc = ((ChannelWithSettings)contact).getHotspot();
			else if (contact instanceof User)
			{
				User u = (User)contact;
				ChannelUser cu = u.getSettings();
				if (cu != null)
					loc = cu.getLocation();
			}
			// Without a location the listener and tag stay null and the description stays empty,
			// which turns the view into a non-clickable element.
			if (loc != null)
			{
				networkInfo = loc;
				listener = CrosslinkClickListener.INSTANCE;
				description = AppGlobals.getNetworkFactory().getString("details_crosslink");
			}
		}
		crosslink.setOnClickListener(listener);
		crosslink.setTag(networkInfo);
		// Keyboard focus is given only in TALK_SCREEN and ACTION_BAR, while clickability depends
		// only on having a location.
		crosslink.setFocusable(listener != null && (viewMode == ContactViewMode.TALK_SCREEN || viewMode == ContactViewMode.ACTION_BAR));
		crosslink.setClickable(listener != null);
		crosslink.setContentDescription(description);
	}

	// The counter view must be non-null; populate checks it before calling. The badge shows only
	// when the row is not selected, the count is positive, and the contact is a User or ChannelWithSettings
	// with a non-empty name.
	protected void bindCounter(View counter)
	{
		Contact contact = this.contact;
		if (!selected && this.counter > 0
			&& contact != null && (contact instanceof User || contact instanceof ChannelWithSettings)
			&& !ImageUtils.isEmpty(contact.getName()))
		{
			// The listener gets this row, and the view's tag holds the contact.
			counter.setOnClickListener(new ContactCounterClickListener(this));
			((TextView)counter.findViewById(R.id.counter_text)).setText(ImageUtils.formatCount(this.counter));
			counter.setTag(contact);
			counter.setFocusable(viewMode == ContactViewMode.TALK_SCREEN);
			counter.setClickable(true);
			counter.setVisibility(this.counter > 0 ? View.VISIBLE : View.GONE);
		}
		else
		{
			counter.setOnClickListener(null);
			counter.setTag(null);
			counter.setFocusable(false);
			counter.setClickable(false);
			counter.setVisibility(View.GONE);
		}
	}

	protected void showExtraIcon(ImageView icon, boolean isLandscape)
	{
		icon.setVisibility(View.GONE);
	}

	// Rank of the contact's type; a missing contact or an unknown type comes last
	public long getSortKey()
	{
		Contact contact = this.contact;
		// A null contact maps to -1, which matches no case and falls through to 3.
		int type = contact != null ? contact.getType() : -1;
		if (type == 0)
			return 2;
		if (type == 1 || type == 3)
			return 0;
		if (type == 4)
			return 1;
		return 3;
	}

	protected Drawable getStatusIconDrawable()
	{
		// The muted icon needs a list or talk mode, a muted contact and the client's audio turned
		// off; every other case returns null so the icon view is hidden.
		if ((viewMode == ContactViewMode.TALK_SCREEN || viewMode == ContactViewMode.CONTACT_LIST) && contact != null && contact.isMuted())
		{
			if (!SeldezoClientHelper.getClient().isAudioEnabled())
				return IconHelper.loadDrawable("ic_muted_users", IconStyle.RED);
		}
		return null;
	}

	protected Drawable getAvatarDrawable(boolean isBadge)
	{
		IconHelper.IconRequest iconRequest = getStatusIcon(contact, status, IconHelper.IconTheme.DEFAULT);
		String name = iconRequest.getName();
		IconStyle style = iconRequest.getStyle();
		// The compact modes here are the same five that make inflateLayout choose the small
		// layouts, so the icon size follows the row size.
		int minSize = isBadge ? getBadge() : getStatusIconSize(viewMode == ContactViewMode.CHANNEL_USERS || viewMode == ContactViewMode.GROUP_USERS || viewMode == ContactViewMode.CHANNEL_ADMIN || viewMode == ContactViewMode.USER_BLOCKED_CONTACTS || viewMode == ContactViewMode.TOP_USERS);
		return IconHelper.loadDrawable(name, style, minSize);
	}

	protected boolean isIgnored()
	{
		return showIcons;
	}

	protected boolean isDeleted()
	{
		return showStatus;
	}

	@Override
	protected void onStatusViewUpdated(View view)
	{
		// Derived fields are refreshed from the contact before binding, so the rebind shows its
		// current state; passing true skips the portrait-only steps in populate.
		updateState();
		bindView(view, true);
	}

	public void setContact(Contact contact, ContactViewMode viewMode, boolean showStatus, boolean showAvatar)
	{
		getUpdateTime();
		isAdmin();
		this.contact = contact;
		this.viewMode = viewMode;
		this.showStatus = showStatus;
		this.showAvatar = showAvatar;
		// The base hasVoice returns 0, so rows that do not override it never show a counter badge.
		counter = hasVoice();
		// Must run after viewMode is stored, because updateState uses it to choose how the display
		// name is derived.
		updateState();
	}

	protected void hideButton(ImageButton button)
	{
		button.setOnClickListener(null);
		button.setFocusable(false);
		button.setClickable(false);
		button.setVisibility(View.GONE);
		button.setContentDescription("");
	}

	@Override
	public boolean isEnabled()
	{
		return true;
	}

	public String refresh()
	{
		return null;
	}

	public long getSortTime()
	{
		return 0;
	}

	// Breaks ties between rows of the same sort key; lower comes first
	public long getSecondarySortKey()
	{
		return 0;
	}

	protected CharSequence getTitleText()
	{
		return null;
	}

	protected CharSequence getDisplayName2(View view)
	{
		return displayName;
	}

	protected CharSequence getSubtitleText()
	{
		return null;
	}

	protected CharSequence bindName(TextView name)
	{
		// Keeps the vertical gravity bits and forces the horizontal part to START; the returned
		// subtitle becomes the title text.
		name.setGravity((name.getGravity() & ~Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) | Gravity.START);
		return this.subtitle;
	}

	protected Drawable getNameIcon()
	{
		return null;
	}

	protected CharSequence getInfoText()
	{
		return null;
	}

	protected Drawable getInfoStartIcon(View text)
	{
		return null;
	}

	protected Drawable getInfoEndIcon(View text)
	{
		return null;
	}

	protected CharSequence getMoreInfo(boolean isLandscape)
	{
		return null;
	}

	protected CharSequence getInfoText2()
	{
		return null;
	}

	protected Drawable getExtraIcon()
	{
		return null;
	}

	@Override
	public View createView(View convertView, ViewGroup parent)
	{
		ClientCore client = SeldezoClientHelper.getClient();
		// The context comes from the parent when given, otherwise from the recycled view; with
		// neither, inflateLayout returns null and populate hands that null straight back.
		Context context = parent != null ? parent.getContext() : (convertView == null ? null : convertView.getContext());
		boolean autoLogin = client.isAutoLogin();
		boolean isReconnecting = client.isReconnecting();
		boolean isLandscape = SeldezoBaseApplication.isLandscape();
		// The auto-login flag makes the avatar circular and is also what bindThumbnail and
		// showExtraIcon receive as their isLandscape argument.
		boolean addRemoveContacts = autoLogin;
		View v = convertView;
		if (v == null)
		{
			v = inflateLayout(context, isLandscape, addRemoveContacts);
			configureNameViews(v);
		}
		// The third argument is false here, so the crosslink padding and picture clearing in
		// populate run; the actual orientation goes in as isPortrait.
		return populate(client, v, false, isLandscape, addRemoveContacts, isReconnecting);
	}

	public void bindView(View view, boolean isLandscape)
	{
		ClientCore client = SeldezoClientHelper.getClient();
		boolean addRemoveContacts = client.isAutoLogin();
		boolean isReconnecting = client.isReconnecting();
		populate(client, view, isLandscape, SeldezoBaseApplication.isLandscape(), addRemoveContacts, isReconnecting);
	}

	protected boolean isUploadShownInternal()
	{
		return false;
	}

	protected boolean isUploadShown()
	{
		return true;
	}

	protected void styleSubtitle(TextView text)
	{
	}

	public void updateState()
	{
		subtitle = null;
		// A null contact clears every derived field, so a reset row binds as empty.
		if (contact == null)
		{
			name = null;
			displayName = null;
			status = 0;
			return;
		}
		name = contact.getName();
		status = contact.getStatus();
		// Users without a profile in list or talk mode show their raw name; every other case uses
		// getContactDisplayName.
		if ((viewMode == ContactViewMode.CONTACT_LIST || viewMode == ContactViewMode.TALK_SCREEN) 
			&& contact instanceof User && !contact.hasProfile())
			displayName = name;
		else
			displayName = getContactDisplayName(contact);
		// Only users get a subtitle (their job title); it was cleared above so other contact types
		// show none.
		if (contact instanceof User)
		{
			User user = (User)contact;
			subtitle = user.getJobTitle();
		}
	}

	public CharSequence isPending()
	{
		//do nothing
		return null;
	}

	protected int hasVoice()
	{
		return 0;
	}

	protected View inflateLayout(Context context, boolean isLandscape, boolean addRemoveContacts)
	{
		if (context == null)
			return null;
		LayoutInflater inflater = LayoutInflater.from(context);
		if (inflater == null)
			return null;
		View view = null;
		// The five compact modes get the small layouts; within each pair orientation picks
		// landscape or portrait.
		if (viewMode != ContactViewMode.CHANNEL_USERS
			&& viewMode != ContactViewMode.GROUP_USERS
			&& viewMode != ContactViewMode.CHANNEL_ADMIN
			&& viewMode != ContactViewMode.USER_BLOCKED_CONTACTS
			&& viewMode != ContactViewMode.TOP_USERS)
			view = inflater.inflate(isLandscape ? R.layout.contact_landscape : R.layout.contact_portrait, null);
		else
			view = inflater.inflate(isLandscape ? R.layout.contact_small_landscape : R.layout.contact_small_portrait, null);
		return view;
	}

	protected View populate(ClientCore client, View view, boolean isLandscape, boolean isPortrait, boolean addRemoveContacts, boolean isReconnecting)
	{
		getUpdateTime();
		isAdmin();
		// Views of any other type, including null, are returned untouched, so only the row layouts
		// get bound.
		if (!(view instanceof LinearLayoutEx))
			return view;
		onBeforeBind(view);
		View background = view.findViewById(R.id.background);
		ProfileImageView profile = findProfileImage(view);
		View thumbnailParent = view.findViewById(R.id.thumbnail_parent);
		ProfileImageView crossLinkProfile = (ProfileImageView)view.findViewById(R.id.crosslink_profile);
		TextView name = (TextView)view.findViewById(R.id.name_text);
		TextView title = (TextView)view.findViewById(R.id.name_title);
		ImageView bonus = (ImageView)view.findViewById(R.id.bonus);
		TextView infoText2 = (TextView)view.findViewById(androidx.loader.R.id.text);
		TextView dataText = (TextView)view.findViewById(R.id.data);
		TextView moreText = (TextView)view.findViewById(R.id.more);
		TextView titleText = (TextView)view.findViewById(R.id.label);
		TextView description = (TextView)view.findViewById(R.id.desc);
		View infoParent = view.findViewById(R.id.info_parent);
		ImageView infoExtra = (ImageView)view.findViewById(R.id.info_extra);
		ImageView statusIcon = (ImageView)view.findViewById(R.id.info_icon);
		TextView info = (TextView)view.findViewById(R.id.info_text);
		TextView more = (TextView)view.findViewById(R.id.info_more);
		TextView pending = (TextView)view.findViewById(R.id.name_pending);
		View checkParent = view.findViewById(R.id.check_parent);
		Button infoButton = (Button)view.findViewById(R.id.info_button);
		TextView features = (TextView)view.findViewById(R.id.feature_label);

		// Optional parts are hidden and the avatar cleared first, so nothing from a previous
		// contact survives on a recycled view.
		if (checkParent != null)
			checkParent.setVisibility(View.GONE);
		if (infoButton != null)
			infoButton.setVisibility(View.GONE);

		if (profile != null)
		{
			profile.setCircular(addRemoveContacts);
			profile.clearTiles();
			profile.setImageDrawable(null);
			profile.setStatusDrawable(null, 0);
			profile.setForegroundDrawable(null);
		}

		if (!isLandscape && crossLinkProfile != null)
		{
			// center the icon within the button width and shrink it a little
			int size = ListViews.getDimensionPixelSize(R.dimen.button_icon_size);
			int totalSize = ListViews.getDimensionPixelSize(R.dimen.actionbar_button_width);
			int extra = (totalSize-size) /2 ;
			// Example: with an icon size of 24 and a button width of 56, extra is 16 and pad is 19
			// on each side.
			int pad = extra + size/8;
			crossLinkProfile.setPadding(pad, 0, pad, 0);
		}

		applyBackground(background);
		// The thumbnail container is cleared when present; otherwise the avatar view itself is.
		clearRow(thumbnailParent == null ? profile : thumbnailParent);
		bindProfileImageForList(view, profile, addRemoveContacts, isReconnecting, client, viewMode, showAvatar);
		updateCrosslink(crossLinkProfile);
		if (crossLinkProfile == null)
			isAdmin();
		else
		{
			Contact cc = contact;
			boolean visible = false;
			String accountUri = client.getAccount().getServerName();
			if (cc != null)
			{
				NetworkProfile loc = null;
				if (cc instanceof ChannelWithSettings)
					loc = ((ChannelWithSettings)cc).getHotspot();
				else if (cc instanceof User)
				{
					User u = (User)cc;
					ChannelUser cu = u.getSettings();
					if (cu != null)
						loc = cu.getLocation();
				}
				// The crosslink shows only when the contact has a location; the tile request is
				// made only when that location's phone value is non-empty.
				if (loc != null)
				{
					String clinkHash = loc.getPhone();
					if (!ImageUtils.isEmpty(clinkHash))
					{
						// A fresh holder is handed to the request; when a handle comes back at
						// once, the field is cleared and the handle released after setOnlyTileIcon
						// has received it.
						pendingRequest = new BooleanHolder(false);
						RefCountedHandle disposer = ((PictureCache)client.getPresenceState()).sendMessage(loc.getId(), accountUri, 1, loc.getTimestamp(), clinkHash, this, view, pendingRequest);
						crossLinkProfile.setOnlyTileIcon(disposer, Contact.buildId(cc.getName(), cc.getType()));
						if (disposer != null)
						{
							pendingRequest = null;
							disposer.release();
						}
					}
					else
					{
						isAdmin();
						crossLinkProfile.clearTiles();
					}
					IconHelper.setIcon(crossLinkProfile, "ic_crosslink");
					crossLinkProfile.setForegroundDrawable(null);
					visible = true;
				}
			}
			crossLinkProfile.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		bindThumbnail(profile, addRemoveContacts);

		if (infoText2 != null)
		{
			CharSequence text = getInfoText2();
			infoText2.setText(text);
			infoText2.setVisibility(ImageUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		}

		if (dataText != null)
		{
			CharSequence text = getSubtitleText();
			dataText.setText(text);
			dataText.setVisibility(ImageUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		}

		if (moreText != null)
		{
			CharSequence text = isPending();
			moreText.setText(text);
			moreText.setVisibility(ImageUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		}

		if (titleText != null)
		{
			CharSequence text = getTitleText();
			titleText.setText(text);
			titleText.setVisibility(ImageUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		}

		// The base styleSubtitle sets nothing, so visibility follows whatever text the view
		// already holds.
		if (description != null)
		{
			styleSubtitle(description);
			description.setVisibility(!ImageUtils.isEmpty(description.getText()) ? View.VISIBLE : View.GONE);
		}

		if (features != null)
		{
			String text = refresh();
			features.setText(text);
			features.setVisibility(!ImageUtils.isEmpty(text) ? View.VISIBLE : View.GONE);
		}

		if (!isLandscape)
		{
			View pictureParent = view.findViewById(R.id.picture_parent);
			if (pictureParent != null)
				clearPicture(pictureParent, (HistoryImageView)pictureParent.findViewById(R.id.picture));
		}

		ImageButtonEx pin = (ImageButtonEx)view.findViewById(R.id.contact_pin);
		if (pin != null)
			clearPin(pin);

		if (bonus != null)
		{
			Drawable drawable = getExtraIcon();
			bonus.setImageDrawable(drawable);
			bonus.setVisibility(drawable != null ? View.VISIBLE : View.GONE);
		}

		if (name != null)
		{
			CharSequence text = getDisplayName2(view);
			name.setText(text);
			name.setVisibility(ImageUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
			Drawable icon = getNameIcon();
			IconStyle color = IconStyle.ORANGE;
			Contact contact = this.contact;
			Drawable bonusIcon = null;
			// A selected flag takes the end-icon slot before the favorite flag; a contact with
			// neither gets none.
			if (contact != null)
			{
				if (contact.isSelectedFlag())
					bonusIcon = IconHelper.loadDrawable("ic_default_set", color, getLastSeenTime());
				else if (contact.isFavorite())
					bonusIcon = IconHelper.loadDrawable("ic_favorite", color, getLastSeenTime());
			}
			TextViewCompat.setCompoundDrawablesRelative(name, icon, null, bonusIcon, null);
		}

		if (title != null)
		{
			CharSequence displayText = bindName(title);
			title.setText(displayText);
			title.setVisibility(ImageUtils.isEmpty(displayText) ? View.GONE : View.VISIBLE);
		}

		if (pending != null)
		{
			int unreadCount = 0;
			String unreadText = null;
			Drawable unreadIcon = null;

			// The base isUploadShownInternal returns false, so base rows never show the unread
			// count.
			if (contact != null && !selected && isUploadShownInternal())
			{
				unreadCount = contact.getUnreadCount();
				if (unreadCount > 0)
				{
					// Formatted with the default locale, so 1234 shows as "1,234" in an English
					// locale.
					unreadText = NumberFormat.getInstance().format(unreadCount);
					unreadIcon = IconHelper.loadDrawable("ic_message_uploading", IconStyle.DEFAULT_PRIMARY, getLastSeenTime());
				}
			}
			pending.setText(unreadText);
			TextViewCompat.setCompoundDrawablesRelative(pending, unreadIcon, null, null, null);
			pending.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
		}

		// The info container is shown if any one of its four children ends up visible.
		boolean showInfoParent = false;

		if (infoExtra != null)
		{
			showExtraIcon(infoExtra, addRemoveContacts);
			showInfoParent |= infoExtra.getVisibility() == View.VISIBLE;
		}

		if (statusIcon != null)
		{
			Drawable icon = getStatusIconDrawable();
			statusIcon.setVisibility(icon != null ? View.VISIBLE : View.GONE);
			showInfoParent |= (icon != null);
			statusIcon.setImageDrawable(icon);
		}

		if (info != null)
		{
			CharSequence text = getInfoText();
			Drawable start = getInfoStartIcon(info);
			Drawable end = getInfoEndIcon(info);
			boolean hasIcons = !ImageUtils.isEmpty(text) || start != null || end != null;
			showInfoParent |= hasIcons;
			info.setText(text);
			info.setVisibility(hasIcons ? View.VISIBLE : View.GONE);
			TextViewCompat.setCompoundDrawablesRelative(info, start, null, end, null);
		}

		if (more != null)
		{
			CharSequence text = getMoreInfo(isPortrait);
			more.setText(text);
			boolean show = !ImageUtils.isEmpty(text);
			showInfoParent |= show;
			more.setVisibility(show ? View.VISIBLE : View.GONE);
		}

		if (infoParent != null)
			infoParent.setVisibility(showInfoParent ? View.VISIBLE : View.GONE);

		View counterView = view.findViewById(R.id.counter);
		if (counterView != null)
		{
			bindCounter(counterView);
			// Disabled so the row's pressed or focused state is not copied into the counter's own
			// drawable state.
			counterView.setDuplicateParentStateEnabled(false);
		}

		ImageButton more2 = (ImageButton)view.findViewById(R.id.details);
		if (more2 != null)
		{
			hideButton(more2);
			more2.setDuplicateParentStateEnabled(false);
		}

		((LinearLayoutEx)view).setTopRightDrawable(null);
		return view;
	}

	// The selected mode controls layout, icon loading, icon sizes, background and focusability
	// throughout the row.
	public enum ContactViewMode
	{
		CONTACT_LIST,
		ADD_CONTACT,
		ADD_CHANNEL,
		NOTIFICATIONS,
		GROUP_USERS,
		CHANNEL_USERS,
		CHANNEL_ADMIN,
		TALK_SCREEN,
		ACTION_BAR,
		USER_BLOCKED_CONTACTS,
		TOP_USERS,
		CHANNEL_EXPERIMENT
	}
}
