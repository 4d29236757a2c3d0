/*
 * Binds one chat-history message to a list row and answers row identity, selection and ordering
 * questions for it. createView reuses or inflates a portrait or landscape layout, branches on the
 * concrete MessageItem subclass to pick the name, status icon, texts, vote counts and picture or
 * pin, then writes every result into the row and hides empty fields. Before bindProfileImage runs,
 * it calls updateClickTarget, which decides whom the thumbnail opens and sets overrideContact, the
 * value getContact and shouldLoadIcons read. setMode and setChecked restyle the same view for
 * selection modes. The static build*Text helpers choose a string key from direction, flag and
 * whether the own user is the subject, and getComparator orders items, strings and messages by
 * lower-cased id.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.ClientCore;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.cache.IconStyle;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;
import com.seldezo.ui.contacts.ContactHistoryItemInfo;
import com.seldezo.ui.contacts.HistoryActions;
import com.seldezo.ui.contacts.HistoryButtonType;
import com.seldezo.ui.contacts.HistoryContactResolver;
import com.seldezo.ui.contacts.HistoryItemInfo;
import com.seldezo.ui.contacts.HistoryListItemTextInfo;
import com.seldezo.ui.contacts.HistoryTextFactory;

import app.history.AbstractItem;
import app.core.model.history.AdminChangeMessage;
import app.history.AudioMessage;
import app.history.CallHistoryItem;
import app.history.ContactItem;
import app.core.model.history.EventShiftUpdateMessage;
import app.history.FileMessage;
import app.history.HistoryManager;
import app.history.ImageMessage;
import app.history.MediaMessage;
import app.history.MessageItem;
import app.core.model.history.NameMessage;
import app.history.NoticeMessage;
import app.history.PendingMessage;
import app.history.QueuedMessage;
import app.history.SessionHistoryItem;
import app.history.StatusMessage;
import app.history.SystemMessage;
import app.history.TextLinesMessage;
import app.history.VideoMessage;
import app.uri.ContactUri;
import app.uri.UriParser;
import app.roster.ChannelWithSettings;
import app.roster.ChannelUser;
import app.roster.Contact;
import app.text2.Strings;
import app.device.Clock;
import app.device.ObjectComparator;

import java.text.NumberFormat;
import java.util.List;

public class HistoryMessageItem extends HistoryListItem {
	/**
	 * Filled on the first getComparator call and then shared by every instance.
	 */
	private static ObjectComparator comparatorCache;

	/**
	 * Survives rebinding; createView pushes it back into the row's checkbox through setChecked at
	 * the end of each bind.
	 */
	private boolean checked;
	// contact shown in the thumbnail when it differs from the item's contact
	private Contact overrideContact;
	/**
	 * Reset to null at the start of each createView, then filled either by the ContactItem branch
	 * or from the header text info. Read through getLinks.
	 */
	private List<ContactUri> links;
	/**
	 * Taken from the host in the constructor; most of createView assumes it is non-null, while
	 * getMessageId, isSameItem and setMode allow null.
	 */
	private MessageItem message;
	private Contact contact;
	/**
	 * May be null; createView and the click lambdas check it before use and read the field at
	 * click time rather than at bind time.
	 */
	private HistoryActions listener;
	/**
	 * Only when true does a rebind report onItemRecreated to the listener.
	 */
	private final boolean canSelect;
	/**
	 * Resolves display names for the name line and call texts; it comes from the host's
	 * getDisplayNames.
	 */
	private final HistoryContactResolver textFactory;
	/**
	 * Computed once at construction from createItemView and handed to bindProfileImage on every
	 * bind.
	 */
	private final String title;
	private final HistoryItemInfo host;

	/**
	 * host must be a ContactHistoryItemInfo, because the cast below throws ClassCastException for
	 * any other HistoryItemInfo.
	 */
	public HistoryMessageItem(HistoryItemInfo host, HistoryActions listener, boolean canSelect) {
		ContactHistoryItemInfo i = (ContactHistoryItemInfo)host;
		this.message = i.getHistoryItem();
		this.contact = i.getContact();
		this.listener = listener;
		this.canSelect = canSelect;
		this.textFactory = i.getDisplayNames();
		this.title = this.textFactory.createItemView(message, this.contact).getId();
		this.host = host;
	}

	@Override
	protected Contact getContact() {
		// After a bind, this returns the sender or recipient that updateClickTarget resolved, when
		// there is one, instead of the conversation contact.
		return overrideContact != null ? overrideContact : contact;
	}

	@Override
	protected boolean shouldLoadIcons(boolean showPhoto) {
		Contact c = overrideContact;
		// Only the override contact is consulted. A row with no override loads icons only when
		// showPhoto is true, even if the base contact is available.
		return showPhoto || ((c != null) && c.isAvailable());
	}

	@Override
	protected boolean useTiles() {
		// Tile mode follows the host's isRecent flag, not the message type.
		return host.isRecent();
	}

	@Override
	public int getViewType() {
		// Returns the constant 1 for every instance of this class.
		return 1;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	@SuppressLint("InflateParams")
	public View createView(View view, ViewGroup parent) {
		// Cancels the pending tile and profile requests of the previous bind.
		getUpdateTime();
		isAdmin();

		// Non-selectable lists never hear about rebinds.
		if ((listener != null) && canSelect)
			listener.onItemRecreated();

		SeldezoBaseApplication app = SeldezoBaseApplication.getInstance();
		ClientCore client = app.getClient();
		boolean autologin = client.isAutoLogin();
		boolean reconnecting = client.isReconnecting();
		// The context comes from the parent when there is one, otherwise from the recycled view.
		// When both are null, nothing is inflated and the method returns null.
		Context context;
		if (parent == null)
			context = (view == null) ? null : view.getContext();
		else
			context = parent.getContext();
		boolean landscape = SeldezoBaseApplication.isLandscape();
		// A fresh view is inflated only when none is recycled, and the orientation is fixed at
		// inflation time. Only the name field is set up with true.
		if ((view == null) && (context != null)) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(landscape ? R.layout.history_landscape : R.layout.history_portrait, null);
			ContactNames.setTextViewById(view, R.id.name_text, true);
			ContactNames.setTextViewById(view, R.id.name_votes_up, false);
			ContactNames.setTextViewById(view, R.id.name_votes_down, false);
			ContactNames.setTextViewById(view, R.id.info_more, false);
			ContactNames.setTextViewById(view, R.id.label, false);
			ContactNames.setTextViewById(view, R.id.desc, false);
			ContactNames.setTextViewById(view, R.id.text, false);
			ContactNames.setTextViewById(view, R.id.info_text, false);
			ContactNames.setTextViewById(view, R.id.info_more, false);
		}
		if (view == null)
			return null;

		// The code below uses picture_parent, info_parent, status, pin and the button without null
		// checks, so every layout must contain them. The thumbnail image and thumbnail_parent may
		// be missing.
		Strings strings = AppGlobals.getStrings();
		HistoryManager historyManager = client.getHistoryManager();
		ProfileImageView image = findProfileImage(view);
		View thumbnail_parent = view.findViewById(R.id.thumbnail_parent);
		View picture_parent = view.findViewById(R.id.picture_parent);
		HistoryImageView picture = (HistoryImageView)picture_parent.findViewById(R.id.picture);
		LinearLayout info_parent = (LinearLayout)view.findViewById(R.id.info_parent);
		TextView name = (TextView)view.findViewById(R.id.name_text);
		TextView name_more = (TextView)view.findViewById(R.id.name_more);
		TextView label = (TextView)view.findViewById(R.id.label);
		TextView desc = (TextView)view.findViewById(R.id.desc);
		TextView text = (TextView)view.findViewById(R.id.text);
		TextView data = (TextView)view.findViewById(R.id.data);
		TextView more = (TextView)view.findViewById(R.id.more);
		TextView date = (TextView)info_parent.findViewById(R.id.info_text);
		TextView votesUpInTitle = (TextView)view.findViewById(R.id.name_votes_up);
		TextView votesDownInTitle = (TextView)view.findViewById(R.id.name_votes_down);
		TextView votesUpInfo = (TextView)info_parent.findViewById(R.id.info_more);
		ImageView status = (ImageView)info_parent.findViewById(R.id.info_extra);
		ImageView pin = (ImageView)view.findViewById(R.id.pin);
		Button ranges = (Button)view.findViewById(R.id.info_button);

		// In landscape, the text's right and end edges attach to the guideline on tablets and to
		// the parent otherwise. The constraints are cloned, changed and reapplied on every bind.
		if (landscape) {
			ConstraintLayout content = (ConstraintLayout)view.findViewById(R.id.message_constraints);
			ConstraintSet set = new ConstraintSet();
			set.clone(content);
			if (ListViews.isTablet()) {
				set.connect(R.id.text, ConstraintSet.RIGHT, R.id.guideline, ConstraintSet.LEFT);
				set.connect(R.id.text, ConstraintSet.END, R.id.guideline, ConstraintSet.START);
			} else {
				set.connect(R.id.text, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
				set.connect(R.id.text, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
			}
			set.applyTo(content);
		}

		// Clears the thumbnail so a recycled view shows nothing left over from its previous
		// message before the new icon is set.
		if (image != null) {
			image.setCircular(autologin);
			image.clearTiles();
			image.setImageDrawable(null);
			image.setStatusDrawable(null, 0.0F);
			image.setForegroundDrawable(null);
		}

		if (historyManager != null) {
			historyManager.bindItem(message);
		}

		String iconName = null;
		IconStyle iconStyle = IconStyle.DEFAULT;
		// Default time text is the server-adjusted timestamp. Download, failure and image-source
		// cases replace it below.
		String timeText = Clock.formatTime(Clock.toServerTime(message.getTimestamp()));
		boolean pending = message.isPending();
		// getState values 1 and 3 set these two flags. They later replace timeText, suppress the
		// notification drawable and hide share checkboxes in setMode.
		boolean downloading = (message.getState() == 1);
		boolean failed = (message.getState() == 3);
		// Votes are collected only when the current user is not an admin, the contact exists and
		// is editable, and both the subtitle and the name are empty. For example, an admin never
		// sees vote badges.
		boolean noAdd = (!client.isCurrentUserAdmin() && (contact != null) && contact.isEditable() &&
				ImageUtils.isEmpty(message.getSubtitle()) && ImageUtils.isEmpty(message.getName()));
		// True for an incoming item in a type-0 contact whose name equals the own username. It
		// suppresses the uploading and sent state icons below.
		boolean incomingSelf = !message.isOutgoing() && contact != null && contact.getType() == 0 &&
				Contact.namesEqual(contact.getName(), SeldezoBaseApplication.getInstance().getClient().getOwnUsername());

		// Each branch fills only what it needs. A null text or a zero count left here hides the
		// matching view in the write-out phase.
		CharSequence nameText = null;
		int upVotes = 0;
		int downVotes = 0;
		int info_count = 0;
		SpannableStringBuilder labelText = null;
		SpannableStringBuilder descText = null;
		String nameMoreText = null;
		CharSequence dataText = null;
		String moreText = null;
		boolean multiline = false;
		boolean extraError = false;
		boolean hasAudio = false;
		boolean hasPicture = false;
		boolean hasPin = false;
		HistoryListItemTextInfo headerText = null;

		// links are obtained by formatting text during creation of header
		// fragment
		links = null;

		// Audio-like items set hasAudio. Only the PendingMessage and QueuedMessage subtypes get
		// time text and status icons; any other AbstractItem keeps the default time and no icon.
		if (message instanceof AbstractItem) {
			nameText = textFactory.resolveContactNames(message, contact).getDisplayName();
			if (noAdd) {
				upVotes = message.getUpVotes();
				downVotes = message.getDownVotes();
			}
			hasAudio = true;
			if (message instanceof PendingMessage) {
				int itemStatus = message.getStatus();
				// Downloading and failed each replace the time text. Otherwise the name line gains
				// either the receiving text or the formatted duration.
				if (downloading)
					timeText = strings.getString("history_downloading");
				else if (!failed)
					nameMoreText = message.isReceiving()
							? strings.getString("history_receiving")
							: Clock.formatDuration(((AbstractItem) message).getDuration(), true);
				else
					timeText = strings.getString("history_failed_download");
				if (downloading) {
					iconName = "ic_message_downloading";
				} else if (failed) {
					iconName = null;
					extraError = true;
				} else {
					// Status 6 shows the downloading icon even when the state is not downloading;
					// every other status shows the incoming icon.
					iconName = (itemStatus != 6) ? "ic_message_incoming" : "ic_message_downloading";
				}
			} else if (message instanceof QueuedMessage) {
				int itemStatus = message.getStatus();
				String stateIcon = null;
				if (pending) {
					// An error badge replaces the state icon when the status is 1 or the attempts
					// reach the per-type limit. For example, with a limit of 3, a third attempt
					// shows the error.
					if ((itemStatus == 1) || (message.getAttemptCount() >= HistoryManager.getItemLimit(message.getType()))) {
						extraError = true;
					} else if (!incomingSelf) {
						if (itemStatus == 6)
							stateIcon = "ic_message_uploading";
						else if (itemStatus == 2)
							stateIcon = "ic_message_sent";
					}
				}
				if (downloading)
					timeText = strings.getString("history_downloading");
				else if (!failed)
					nameMoreText = message.isReceiving()
							? strings.getString("history_recording")
							: Clock.formatDuration(((AbstractItem) message).getDuration(), true);
				else
					timeText = strings.getString("history_failed_download");
				// A state icon from the pending check takes precedence over the downloading,
				// failed and default icons.
				if (stateIcon != null) {
					iconName = stateIcon;
				} else if (downloading) {
					iconName = "ic_message_downloading";
				} else if (failed) {
					iconName = null;
					extraError = true;
				} else {
					iconName = "ic_message_outgoing";
				}
			}
		} else if (message instanceof ImageMessage) {
			boolean outgoing = message.isOutgoing();
			ImageMessage imageMessage = (ImageMessage)message;
			int itemStatus = message.getStatus();
			nameText = textFactory.resolveContactNames(message, contact).getDisplayName();
			if (noAdd) {
				upVotes = message.getUpVotes();
				downVotes = message.getDownVotes();
			}
			boolean pictureLoaded;
			// The picture is requested only with a history manager and a status other than 5. The
			// isReady check keeps a rebind from requesting the same key again.
			if ((historyManager != null) && (itemStatus != 5)) {
				picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
				if (!picture.isReady(message.getId(), true)) {
					picture.setImageKey(message.getId(), true);
					historyManager.requestImage(imageMessage, picture, true, true);
				}
				picture_parent.setContentDescription(AppGlobals.getStrings().getString("menu_open_image"));
				pictureLoaded = true;
			} else {
				pictureLoaded = false;
			}

			// Without a loadable picture, the view shows a centred cancel icon and drops its
			// accessibility text.
			if (!pictureLoaded) {
				picture.reset();
				picture.setScaleType(ImageView.ScaleType.CENTER);
				IconHelper.setIcon(picture, "ic_cancel");
				picture_parent.setContentDescription("");
			}

			String stateIcon = null;
			// Status 5 skips every state icon and error. Otherwise downloading and failed come
			// first, then the attempt-limit check, then direction and priority.
			if (itemStatus != 5) {
				int mode = message.getPriority();
				if (downloading) {
					stateIcon = "ic_message_downloading";
				} else if (failed) {
					extraError = true;
				} else if ((itemStatus != 1) &&
						(message.getAttemptCount() < HistoryManager.getItemLimit(message.getType()))) {
					// Priority other than 1 gives a transfer icon based on direction. Priority 1
					// incoming items get sent for status 2 and uploaded for any status other than
					// 3 or 4, unless incomingSelf.
					if (outgoing) {
						if (mode != 1)
							stateIcon = "ic_message_downloading";
					} else if (mode != 1) {
						stateIcon = "ic_message_uploading";
					} else if (!incomingSelf) {
						if (itemStatus == 2)
							stateIcon = "ic_message_sent";
						else if (itemStatus != 3 && itemStatus != 4)
							stateIcon = "ic_message_uploaded";
					}
				} else {
					// Past the attempt limit, or with status 1, the error shows for every case
					// except an outgoing item with priority 1.
					extraError = !(outgoing && mode == 1);
				}
			}
			// With no state icon, isOutgoing true selects ic_message_incoming and false selects
			// ic_message_outgoing, the same mapping the other branches use.
			if (stateIcon == null)
				iconName = outgoing ? "ic_message_incoming" : "ic_message_outgoing";
			else
				iconName = stateIcon;

			// A non-empty source swaps in the camera or library template and fills its %time%
			// placeholder. For example, the time 12:30 with source "camera" yields the camera text
			// around 12:30.
			if (downloading)
				timeText = strings.getString("history_downloading");
			else if (failed)
				timeText = strings.getString("history_failed_download");
			else if (!ImageUtils.isEmpty(imageMessage.getSource()))
				timeText = strings.getString(isCameraSource(imageMessage.getSource())
						? "history_image_time_from_camera"
						: "history_image_time_from_library").replace("%time%", timeText);

			// review state of images in channels
			if (contact instanceof ChannelWithSettings) {
				// Review text needs two things. First, either a premoderated channel (image mode 3) or a retry count
				// other than 1 and 2. Second, either an outgoing item in a channel with any user
				// flag, or an incoming item with status 2, 3 or 4. Retry count 0 shows the review
				// text (outgoing only when a local path exists), 1 and 2 show approved or declined
				// (kind 3 only), and 3 shows expired.
				int retryCount = imageMessage.getRetryCount();
				boolean isAppAdmin2 = ((ChannelWithSettings)contact).getSelectedMode() == 3;
				if ((isAppAdmin2 || (retryCount != 1 && retryCount != 2)) &&
						((outgoing && ((ChannelWithSettings)contact).hasAnyUserFlag()) ||
								(!outgoing && (itemStatus == 2 || itemStatus == 3 || itemStatus == 4)))) {
					if (retryCount == 0) {
						if (!outgoing || !ImageUtils.isEmpty(imageMessage.getLocalPath())) {
							descText = new SpannableStringBuilder(strings.getString("img_status_review"));
						}
					} else if (retryCount == 1 || retryCount == 2) {
						if (isAppAdmin2) {
							boolean approved = retryCount == 1;
							// The hash field carries the moderator's name. Matching the own
							// username selects the "by you" variant, and with no name only a
							// decline (retry 2) shows text.
							String user = imageMessage.getHash();
							if (!ImageUtils.isEmpty(user)) {
								descText = Contact.namesEqual(user, client.getOwnUsername())
										? ContactNames.getFormattedText(
												approved
														? "img_status_approved_by_you"
														: "img_status_declined_by_you",
												null, null, null, -1, null)
										: ContactNames.getFormattedText(
												approved
														? "img_status_approved_by_moderator"
														: "img_status_declined_by_moderator",
												null, null, user, -1, null);
							} else if (!approved) {
								descText = new SpannableStringBuilder(strings.getString("img_status_declined"));
							}
						}
					} else if (retryCount == 3) {
						descText = new SpannableStringBuilder(strings.getString("img_status_expired"));
					}
				}
			}
			// The header info built from the contact name, active flag and caption later supplies
			// the body text, its links and the optional button.
			headerText = HistoryTextFactory.createTextInfo(contact.getName(), contact.isActive(), imageMessage.getCaption(),
					outgoing, strings);
			multiline = true;
			hasPicture = true;
		} else if (message instanceof ContactItem) {
			boolean outgoing = message.isOutgoing();
			ContactItem contactItem = (ContactItem)message;
			int itemStatus = message.getStatus();
			nameText = textFactory.resolveContactNames(message, contact).getDisplayName();
			// The count badge appears only for channel contacts. Other contacts get 0, which hides
			// the badge.
			info_count = (contact instanceof ChannelWithSettings) ? contactItem.getCount() : 0;
			String stateIcon = null;
			// Unlike the video and audio branches, contact items show state icons or errors only
			// while pending.
			if (pending && itemStatus != 5) {
				if ((itemStatus != 1) &&
						(message.getAttemptCount() < HistoryManager.getItemLimit(message.getType()))) {
					if (!outgoing && !incomingSelf) {
						if (itemStatus == 0)
							stateIcon = "ic_message_uploading";
						else if (itemStatus == 2)
							stateIcon = "ic_message_sent";
					}
				} else {
					extraError = !outgoing;
				}
			}
			if (stateIcon == null)
				iconName = outgoing ? "ic_message_incoming" : "ic_message_outgoing";
			else
				iconName = stateIcon;
			// An empty alert falls back to the default text and leaves links null. Otherwise the
			// text is parsed into URIs with parser flag 7 and turned into clickable ranges.
			String alertText = contactItem.getText();
			if (ImageUtils.isEmpty(alertText)) {
				dataText = strings.getString("default_call_alert_text");
			} else {
				links = UriParser.parse(contactItem.getText(), 7);
				dataText = Clickify.clickifyRanges(alertText, links);
			}
			multiline = true;
		} else if (message instanceof SystemMessage) {
			// Block entries take the subject from getAvatarUrl, while the other moderation
			// branches below take it from getText. Each takes the acting user from getFile and
			// multiplies the duration seconds into milliseconds, so 60 becomes 60000.
			iconName = ((SystemMessage)message).isFlagged()
					? "ic_block_user"
					: "ic_unblock_user";
			ChannelUser user = message.getFile();
			descText = buildBlockText(message.getAvatarUrl(), (user == null) ? null : user.getName(), message.isOutgoing(),
					((SystemMessage)message).isFlagged(), message.getDurationSeconds() * 1000L);
		} else if (message instanceof StatusMessage) {
			iconName = ((StatusMessage)message).isFlagged()
					? "ic_add_moderator"
					: "ic_remove_moderator";
			ChannelUser user = message.getFile();
			descText = buildModeratorChangeText(message.getText(), (user == null) ? null : user.getName(),
					message.isOutgoing(), ((StatusMessage)message).isFlagged());
		} else if (message instanceof AdminChangeMessage) {
			iconName = ((AdminChangeMessage)message).isFlagged()
					? "ic_add_administrator"
					: "ic_remove_administrator";
			ChannelUser user = message.getFile();
			descText = buildAdminChangeText(message.getText(), (user == null) ? null : user.getName(),
					message.isOutgoing(), ((AdminChangeMessage)message).isFlagged());
		} else if (message instanceof NoticeMessage) {
			iconName = ((NoticeMessage)message).isFlagged()
					? "ic_trust_user"
					: "ic_untrust_user";
			ChannelUser user = message.getFile();
			descText = buildTrustChangeText(message.getText(), (user == null) ? null : user.getName(),
					message.isOutgoing(), ((NoticeMessage)message).isFlagged());
		} else if (message instanceof MediaMessage) {
			iconName = ((MediaMessage)message).isFlagged()
					? "ic_gag_user"
					: "ic_ungag_user";
			ChannelUser user = message.getFile();
			descText = buildGagText(message.getText(), (user == null) ? null : user.getName(), message.isOutgoing(),
					((MediaMessage)message).isFlagged(), message.getDurationSeconds() * 1000L);
		} else if (message instanceof FileMessage) {
			ChannelUser user = message.getFile();
			descText = buildKickText(message.getText(), (user == null) ? null : user.getName(), message.isOutgoing());
			iconName = "ic_kick_user";
		} else if (message instanceof VideoMessage) {
			// The pin view gets its location icon on every bind of a location item. Other rows
			// hide the pin later through hasPin.
			IconHelper.setIcon(pin, "ic_user_list_location");
			boolean outgoing = message.isOutgoing();
			VideoMessage location = (VideoMessage)message;
			int itemStatus = message.getStatus();
			nameText = textFactory.resolveContactNames(message, contact).getDisplayName();
			info_count = (contact instanceof ChannelWithSettings) ? location.getCount() : 0;
			String stateIcon = null;
			if (itemStatus != 5) {
				if ((itemStatus != 1) &&
						(message.getAttemptCount() < HistoryManager.getItemLimit(message.getType()))) {
					if (!outgoing && !incomingSelf) {
						if (itemStatus == 0)
							stateIcon = "ic_message_uploading";
						else if (itemStatus == 2)
							stateIcon = "ic_message_sent";
					}
				} else {
					extraError = !outgoing;
				}
			}
			if (stateIcon == null)
				iconName = outgoing ? "ic_message_incoming" : "ic_message_outgoing";
			else
				iconName = stateIcon;
			// A titled location puts its text in the data line; an untitled one puts it in the
			// more line. Whichever line is used shows the default location text when empty.
			boolean titled = location.hasTitle();
			String placeText;
			if (location.hasTitle()) {
				placeText = location.getText();
			} else {
				moreText = location.getText();
				placeText = null;
			}
			if (titled && ImageUtils.isEmpty(placeText)) {
				dataText = AppGlobals.getStrings().getString("send_location_default");
			} else {
				if (!titled && ImageUtils.isEmpty(moreText))
					moreText = AppGlobals.getStrings().getString("send_location_default");
				dataText = placeText;
			}
			multiline = true;
			hasPin = true;
		} else if (message instanceof TextLinesMessage) {
			TextLinesMessage inviteMessage = (TextLinesMessage)message;
			iconName = inviteMessage.isFlagged() ? "ic_accept_contact" : "ic_decline_contact";
			ChannelUser user = message.getFile();
			descText = buildAdhocInviteText((user == null) ? null : user.getName(), inviteMessage.getLines(),
					message.isOutgoing(), inviteMessage.isFlagged());
		} else if (message instanceof NameMessage) {
			ChannelUser user = message.getFile();
			descText = buildAdhocRenameText((user == null) ? null : user.getName(),
					((NameMessage)message).getNewName(), message.isOutgoing());
			iconName = "ic_rename_adhoc";
		} else if (message instanceof AudioMessage) {
			boolean outgoing = message.isOutgoing();
			AudioMessage audioItem = (AudioMessage)message;
			// The client is updated with this audio item before its status is read.
			client.updateAudioFor(contact, audioItem);
			int itemStatus = message.getStatus();
			nameText = textFactory.resolveContactNames(message, contact).getDisplayName();
			info_count = (contact instanceof ChannelWithSettings) ? audioItem.getCount() : 0;
			if (noAdd) {
				upVotes = message.getUpVotes();
				downVotes = message.getDownVotes();
			}
			String stateIcon = null;
			if (itemStatus != 5) {
				if ((itemStatus != 1) &&
						(message.getAttemptCount() < HistoryManager.getItemLimit(message.getType()))) {
					if (!outgoing && !incomingSelf) {
						if (itemStatus == 0)
							stateIcon = "ic_message_uploading";
						else if (itemStatus == 2)
							stateIcon = "ic_message_sent";
					}
				} else {
					extraError = !outgoing;
				}
			}
			if (stateIcon == null)
				iconName = outgoing ? "ic_message_incoming" : "ic_message_outgoing";
			else
				iconName = stateIcon;
			headerText = HistoryTextFactory.createTextInfo(contact.getName(), contact.isActive(),
					audioItem.getCaption(), outgoing, strings);
			multiline = true;
		} else if (message instanceof SessionHistoryItem) {
			iconName = message.isOutgoing() ? "ic_message_incoming" : "ic_message_outgoing";
			ChannelUser user = message.getFile();
			labelText = ContactNames.getEmergencyText((user == null) ? null : user.getName(),
					((SessionHistoryItem)message).isMerged(), message.isOutgoing(),
					((SessionHistoryItem)message).getConnectionState());
			// Session entries are the only branch that draws the status icon in red style.
			iconStyle = IconStyle.RED;
		} else if (message instanceof EventShiftUpdateMessage) {
			labelText = ContactNames.getShiftEndText(message.getUsername());
		} else if (message instanceof CallHistoryItem) {
			String preface;
			String userName;
			String params;
			// Type 65536 produces the call-start text, and every other type produces the ended
			// text. In both, incoming items name the own user as "contacts_you".
			if (message.getType() == 65536) {
				ChannelUser user = message.getFile();
				userName = message.isOutgoing()
						? ((user == null) ? "" : user.getDisplayName())
						: AppGlobals.getStrings().getString("contacts_you");
				params = textFactory.resolveNames(message).getId();
				preface = "history_call_start";
			} else {
				userName = message.isOutgoing() ? null : AppGlobals.getStrings().getString("contacts_you");
				params = textFactory.resolveNames(message).getId();
				preface = message.isOutgoing() ? "history_call_ended" : "history_call_ended_by_you";
			}
			labelText = ContactNames.formatTwoUserText(preface, userName, params);
		}

		// Header links replace any set earlier. The ContactItem branch leaves headerText null, so
		// its parsed links survive.
		CharSequence textText = null;
		if (headerText != null) {
			textText = headerText.getText();
			links = headerText.getLinks();
		}
		// Runs before bindProfileImage and refreshes overrideContact, which getContact returns.
		// The thumbnail parent is preferred as the click target when the layout has one.
		updateClickTarget((thumbnail_parent != null) ? thumbnail_parent : image);

		bindProfileImage(view, image, autologin, reconnecting, client,
				AppGlobals.config.getLightTheme().getValue(), title);

		// With autologin, the small status icon shows the error or the chosen icon. Without it,
		// the status icon is used only for errors and the chosen icon is drawn on the thumbnail.
		if (autologin) {
			status.setVisibility((extraError || (iconName != null)) ? View.VISIBLE : View.GONE);
			IconHelper.setIconStyled(status, extraError ? "ic_error" : iconName, extraError ? IconStyle.RED : iconStyle);
		} else {
			status.setVisibility(extraError ? View.VISIBLE : View.GONE);
			IconHelper.setIconStyled(status, extraError ? "ic_error" : null, IconStyle.RED);
			IconHelper.setIconStyled(image, iconName, iconStyle);
		}
		name.setText((nameText != null) ? nameText.subSequence(0, nameText.length()) : "");
		name.setVisibility((nameText != null) ? View.VISIBLE : View.GONE);
		label.setText((labelText != null) ? labelText.subSequence(0, labelText.length()) : "");
		label.setVisibility((labelText != null) ? View.VISIBLE : View.GONE);
		desc.setText((descText != null) ? descText.subSequence(0, descText.length()) : "");
		desc.setVisibility((descText != null) ? View.VISIBLE : View.GONE);
		name_more.setText((nameMoreText != null) ? nameMoreText : "");
		name_more.setVisibility((nameMoreText != null) ? View.VISIBLE : View.GONE);
		text.setText((textText != null) ? textText : "");
		text.setVisibility((textText != null) ? View.VISIBLE : View.GONE);
		// Multiline rows allow up to 100 lines with no ellipsis. Single-line rows are cut with an
		// ellipsis at the end.
		text.setMaxLines(multiline ? 100 : 1);
		text.setEllipsize(multiline ? null : TextUtils.TruncateAt.END);
		data.setText((dataText != null) ? dataText : "");
		data.setVisibility((dataText != null) ? View.VISIBLE : View.GONE);
		data.setMaxLines(multiline ? 100 : 1);
		data.setEllipsize(multiline ? null : TextUtils.TruncateAt.END);
		more.setText((moreText != null) ? moreText : "");
		more.setVisibility((moreText != null) ? View.VISIBLE : View.GONE);
		more.setMaxLines(multiline ? 100 : 1);
		more.setEllipsize(multiline ? null : TextUtils.TruncateAt.END);
		date.setText(timeText);
		// The red notification drawable appears only on audio, picture or pin rows that are not
		// muted, downloading or failed.
		if (view instanceof LinearLayoutEx) {
			((LinearLayoutEx)view).setTopRightDrawable((!hasAudio && !hasPicture && !hasPin) || message.isMuted() ||
					downloading || failed
							? null
							: IconHelper.loadDrawable("contact_notification", IconStyle.RED));
		}
		picture.setVisibility(hasPicture ? View.VISIBLE : View.GONE);
		if (!hasPicture) {
			picture.reset();
			picture_parent.setContentDescription("");
		}
		pin.setVisibility(hasPin ? View.VISIBLE : View.GONE);
		// Vote badges appear only for positive counts, which are formatted with the default
		// locale, so 1234 may read "1,234".
		votesUpInTitle.setVisibility((upVotes > 0) ? View.VISIBLE : View.GONE);
		if (upVotes > 0) {
			IconHelper.setTextIcon(votesUpInTitle, "ic_thumb_up", IconStyle.GREEN, ContactNames.getLastSeenTime());
			votesUpInTitle.setText(NumberFormat.getInstance().format(upVotes));
		}
		votesDownInTitle.setVisibility((downVotes > 0) ? View.VISIBLE : View.GONE);
		if (downVotes > 0) {
			IconHelper.setTextIcon(votesDownInTitle, "ic_thumb_down", IconStyle.RED, ContactNames.getLastSeenTime());
			votesDownInTitle.setText(NumberFormat.getInstance().format(downVotes));
		}
		// The person icon and count are attached and cleared together, so a recycled row never
		// keeps a stale icon.
		votesUpInfo.setVisibility((info_count > 0) ? View.VISIBLE : View.GONE);
		votesUpInfo.setCompoundDrawables(((info_count > 0) ? ContactNames.getDefaultPersonIcon() : null), null, null,
				null);
		if (info_count > 0) {
			votesUpInfo.setText(NumberFormat.getInstance().format(info_count));
		}
		String buttonTitle = (headerText != null) ? headerText.getButtonText() : null;
		HistoryButtonType buttonType = (headerText != null) ? headerText.getButtonType() : null;
		String url = (headerText != null) ? headerText.getButtonUrl() : null;
		// The button is shown only with a title. Its enabled flag comes from the header info, and
		// the click reads the listener at click time.
		View.OnClickListener click = (buttonTitle != null) ? (v -> {
			HistoryActions actions = listener;
			if (actions != null) {
				actions.onLinkClicked(buttonType, url);
			}
		}) : null;
		ranges.setOnClickListener(click);
		ranges.setVisibility((buttonTitle != null) ? View.VISIBLE : View.GONE);
		ranges.setEnabled((headerText != null) && headerText.getButtonEnabled());
		ranges.setText(buttonTitle);
		ranges.setFocusable(false);
		picture_parent.setVisibility(hasPicture ? View.VISIBLE : View.GONE);

		// Reapplies selection and mode because a recycled view may carry another row's checkbox
		// and background.
		setChecked(checked, view);
		setMode(getMode(), view, false);
		return view;
	}

	@Override
	public boolean isSameItem(HistoryListItem other) {
		// Only another HistoryMessageItem can match.
		if (!(other instanceof HistoryMessageItem))
			return false;
		// Identity goes through matchesId, so an item matches any id its message contains, not
		// only its primary id. Null messages never match.
		if ((message != null) && (((HistoryMessageItem)other).message != null))
			return message.matchesId(((HistoryMessageItem)other).message.getId());
		return false;
	}

	@Override
	public void setMode(DetailsHistoryController.ActionMode mode, View view, boolean animate) {
		// The superclass adjusts the view first; everything below needs a view and returns quietly
		// without one.
		super.setMode(mode, view, animate);
		if (view == null)
			return;

		SeekBar seek = (SeekBar)view.findViewById(R.id.seek);
		TextView more = (TextView)view.findViewById(R.id.info_more);
		boolean isAudio = message instanceof AbstractItem;
		boolean isDownloading = (message != null) && (message.getState() == 1);
		boolean isCanceled = (message != null) && (message.getState() == 3);
		boolean canDelete = false;
		boolean canReply = false;
		boolean isPlaying = false;

		// For audio rows, the listener's canDelete gates the seek bar, the reply highlight and the
		// background. The seek bar carries the message in its tag so bindSeekBar can find it.
		if (isAudio) {
			canDelete = listener.canDelete(message);
			if (canDelete) {
				canReply = listener.canReply(message);
				isPlaying = (message instanceof AbstractItem) && message.isReceiving();
				if (seek != null) {
					seek.setTag(message);
					listener.bindSeekBar(seek, more);
				}
			}
		}
		// The tag is cleared whenever deletion is not allowed, and the seek bar is hidden while
		// the item is receiving.
		if (seek != null) {
			if (!canDelete)
				seek.setTag(null);
			seek.setVisibility((canDelete && !isPlaying) ? View.VISIBLE : View.GONE);
		}
		if (more != null)
			more.setSelected(canReply);
		view.setBackgroundDrawable(
				canDelete ? ListViews.getThemeDrawable(view.getContext(), R.attr.viewBackground) : null);

		SlidingLinearLayout check = (SlidingLinearLayout)view.findViewById(R.id.check_parent);
		View tumbParent = view.findViewById(R.id.thumbnail_parent);
		// The thumbnail is clickable only outside selection modes and only when updateClickTarget
		// left a tag on it.
		if (tumbParent != null)
			tumbParent.setClickable((mode == DetailsHistoryController.ActionMode.NONE) && (tumbParent.getTag() != null));
		if (check != null) {
			// In delete mode every row shows its checkbox. In share mode only audio rows that are
			// neither downloading nor canceled do, and the rest stay INVISIBLE so the layout keeps
			// its space.
			if (mode != DetailsHistoryController.ActionMode.NONE)
				check.findViewById(R.id.check).setVisibility(((mode == DetailsHistoryController.ActionMode.DELETE) ||
						((mode == DetailsHistoryController.ActionMode.SHARE) && (message instanceof AbstractItem) &&
								!isDownloading && !isCanceled)) ? View.VISIBLE : View.INVISIBLE);
			check.setShown(mode != DetailsHistoryController.ActionMode.NONE, animate, null);
		}
	}

	public String getMessageId() {
		// Returns an empty string rather than null when the item has no message.
		return (message != null) ? message.getId() : "";
	}

	protected List<ContactUri> getLinks() {
		return links;
	}

	public MessageItem getMessage() {
		return message;
	}

	public boolean isChecked() {
		return checked;
	}

	/**
	 * The state is stored even without a view, so the next createView can apply it.
	 */
	public void setChecked(boolean value, View view) {
		checked = value;
		if (view != null) {
			CheckBox cb = (CheckBox)view.findViewById(R.id.check);
			if (cb != null)
				cb.setChecked(checked);
		}
	}

	/**
	 * Picks whom tapping the thumbnail opens and sets overrideContact to that user. When no client
	 * exists, it returns before touching the icon, which keeps whatever listener and tag it
	 * already had.
	 */
	protected void updateClickTarget(View icon) {
		Contact contact = this.contact;
		Object tag = contact;
		MessageItem item = message;
		View.OnClickListener click = null;
		overrideContact = null;

		ClientCore client = AppGlobals.getClient();
		if (client == null)
			return;
		boolean isClickable;
		String hint;
		// Each message type picks a username. In most types, incoming items point at the own user
		// and outgoing items at the sender from getFile, or at the display name when getFile is
		// null.
		if ((contact != null) && (item != null)) {
			String username;
			// In a non-channel conversation, a pending item stays clickable with no username, so
			// it opens the conversation contact itself.
			if (item instanceof PendingMessage) {
				if (!(contact instanceof ChannelWithSettings)) {
					username = null;
					isClickable = true;
				} else {
					ChannelUser sender = item.getFile();
					if (sender == null) {
						username = null;
						isClickable = false;
					} else {
						username = sender.getName();
						isClickable = true;
					}
				}
			} else if (item instanceof QueuedMessage) {
				username = client.getOwnUsername();
				isClickable = true;
			} else if (item instanceof ImageMessage) {
				if (((ImageMessage)item).isOutgoing()) {
					ChannelUser sender = item.getFile();
					username = (sender != null) ? sender.getName() : item.getDisplayName();
				} else
					username = client.getOwnUsername();
				isClickable = true;
			} else if (item instanceof ContactItem) {
				ContactItem contactItem = (ContactItem)item;
				if (!contactItem.isOutgoing())
					username = client.getOwnUsername();
				else {
					ChannelUser sender;
					if (contact instanceof ChannelWithSettings && (sender = contactItem.getFile()) != null)
						username = sender.getName();
					else
						username = null;
					if (username == null)
						username = contactItem.getDisplayName();
				}
				isClickable = true;
			} else if (item instanceof AdminChangeMessage || item instanceof StatusMessage ||
					item instanceof NoticeMessage || item instanceof SystemMessage ||
					item instanceof MediaMessage || item instanceof FileMessage) {
				// Moderation entries use the item's name and are clickable only when it is
				// non-empty.
				username = item.getName();
				isClickable = !ImageUtils.isEmpty(username);
			} else if (item instanceof VideoMessage) {
				VideoMessage video = (VideoMessage)item;
				if (video.isOutgoing()) {
					ChannelUser sender = video.getFile();
					username = (sender != null) ? sender.getName() : video.getDisplayName();
				} else
					username = client.getOwnUsername();
				isClickable = true;
			} else if (item instanceof TextLinesMessage || item instanceof NameMessage) {
				if (item.isOutgoing()) {
					ChannelUser user = item.getFile();
					if (user != null) {
						username = user.getName();
					} else {
						String[] users;
						// With no file user, an invite listing exactly one user falls back to that
						// user. Lists of two or more give no username.
						if ((item instanceof TextLinesMessage) && (users = ((TextLinesMessage)item).getLines()) != null &&
								users.length == 1)
							username = users[0];
						else
							username = null;
					}
				} else
					username = client.getOwnUsername();
				isClickable = true;
			} else if (item instanceof AudioMessage) {
				AudioMessage audio = (AudioMessage)item;
				if (audio.isOutgoing()) {
					ChannelUser sender;
					if (contact instanceof ChannelWithSettings && (sender = audio.getFile()) != null)
						username = sender.getName();
					else
						username = null;
					if (username == null)
						username = audio.getDisplayName();
				} else
					username = client.getOwnUsername();
				isClickable = true;
			} else if (item instanceof SessionHistoryItem) {
				SessionHistoryItem session = (SessionHistoryItem)item;
				if (session.isOutgoing()) {
					ChannelUser sender;
					if (contact instanceof ChannelWithSettings && (sender = session.getFile()) != null)
						username = sender.getName();
					else
						username = null;
					if (username == null)
						username = session.getDisplayName();
				} else
					username = client.getOwnUsername();
				isClickable = true;
			} else if (item instanceof CallHistoryItem) {
				if (item.isOutgoing()) {
					ChannelUser sender = item.getFile();
					username = (sender != null) ? sender.getName() : null;
				} else
					username = client.getOwnUsername();
				// Call entries need a name to be clickable. An outgoing call with no sender has
				// none.
				isClickable = !ImageUtils.isEmpty(username);
			} else {
				username = null;
				isClickable = false;
			}

			// With a username, the tag becomes the pair of username and conversation name. Without
			// one, the tag stays the contact, and the click dispatches on which of the two it
			// finds.
			if (isClickable) {
				if (!ImageUtils.isEmpty(username)) {
					tag = new Object[] { username, contact.getName() };
					overrideContact = ContactNames.getOrCreateContact(username);
				}
				click = (v -> {
					Object context = v.getTag();
					// A null tag means the icon was left non-clickable, so the click does nothing.
					if (context == null)
						return;
					HistoryActions actions = listener;
					if (actions != null) {
						if (context instanceof Object[])
							actions.onContactClicked((String)((Object[])context)[0],
									(String)((Object[])context)[1]);
						else if (context instanceof Contact)
							actions.onUserClicked((Contact)context, ((Contact)context).getName());
					}
				});
				hint = AppGlobals.getStrings().getString("details_profile");
			} else {
				tag = null;
				hint = null;
			}
		} else {
			tag = null;
			hint = null;
			isClickable = false;
		}
		// Listener, tag, clickability and hint are always written together, so a recycled icon
		// never mixes two rows. It is kept non-focusable so it does not take focus from the row.
		icon.setOnClickListener(click);
		icon.setTag(tag);
		icon.setFocusable(false);
		icon.setClickable(isClickable);
		icon.setContentDescription(hint);
	}

	@Override
	protected ProfileImageView findProfileImage(View view) {
		return (ProfileImageView)view.findViewById(R.id.thumbnail);
	}

	/**
	 * Exact, case-sensitive match; null and "Camera" both give false.
	 */
	public static boolean isCameraSource(String src) {
		return (src != null) && src.equals("camera");
	}

	/**
	 * Outgoing entries split on whether the subject is the own user. For the own user, an unblock
	 * returns null, so the desc line is hidden. A positive duration selects the duration variant;
	 * otherwise -1 is passed.
	 */
	public static SpannableStringBuilder buildBlockText(String user, String admin, boolean outgoing, boolean block,
			long duration) {
		if (outgoing) {
			if (Contact.namesEqual(SeldezoClientHelper.getClient().getOwnUsername(), user)) {
				return block ? (duration > 0)
						? ContactNames.getFormattedText("history_blocked_duration", null, null, null, duration, null)
						: ContactNames.getFormattedText("history_blocked", null, null, null, -1, null) : null;
			} else {
				return block ? (admin != null)
						? (duration > 0)
								? ContactNames.getFormattedText("history_user_blocked_by_moderator_duration", user,
										null, admin, duration, null)
								: ContactNames.getFormattedText("history_user_blocked_by_moderator", user, null, admin,
										-1, null)
						: (duration > 0)
								? ContactNames.getFormattedText("history_user_blocked_duration", user, null, null,
										duration, null)
								: ContactNames.getFormattedText("history_user_blocked", user, null, null, -1, null)
						: (admin != null)
								? ContactNames.getFormattedText("history_user_unblocked_by_moderator", user, null,
										admin, -1, null)
								: ContactNames.getFormattedText("history_user_unblocked", user, null, null, -1, null);
			}
		} else {
			return block ? (duration > 0)
					? ContactNames.getFormattedText("history_user_blocked_by_you_duration", user, null, null, duration,
							null)
					: ContactNames.getFormattedText("history_user_blocked_by_you", user, null, null, -1, null)
					: ContactNames.getFormattedText("history_user_unblocked_by_you", user, null, null, -1, null);
		}
	}

	/**
	 * Unlike blocking, an own-user ungag still produces text and names the moderator when one is
	 * given.
	 */
	public static SpannableStringBuilder buildGagText(String user, String admin, boolean outgoing, boolean gag,
			long duration) {
		if (outgoing) {
			if (Contact.namesEqual(SeldezoClientHelper.getClient().getOwnUsername(), user)) {
				return gag
						? (duration > 0)
								? ContactNames.getFormattedText("history_gagged_duration", null, null, null, duration,
										null)
								: ContactNames.getFormattedText("history_gagged", null, null, null, -1, null)
						: (admin != null)
								? ContactNames.getFormattedText("history_ungagged_by", null, null, admin, -1, null)
								: ContactNames.getFormattedText("history_ungagged", null, null, null, -1, null);
			} else {
				return gag ? (admin != null)
						? (duration > 0)
								? ContactNames.getFormattedText("history_user_gagged_by_moderator_duration", user, null,
										admin, duration, null)
								: ContactNames.getFormattedText("history_user_gagged_by_moderator", user, null, admin,
										-1, null)
						: (duration > 0)
								? ContactNames.getFormattedText("history_user_gagged_duration", user, null, null,
										duration, null)
								: ContactNames.getFormattedText("history_user_gagged", user, null, null, -1, null)
						: (admin != null)
								? ContactNames.getFormattedText("history_user_ungagged_by_moderator", user, null, admin,
										-1, null)
								: ContactNames.getFormattedText("history_user_ungagged", user, null, null, -1, null);
			}
		} else {
			return gag ? (duration > 0)
					? ContactNames.getFormattedText("history_user_gagged_by_you_duration", user, null, null, duration,
							null)
					: ContactNames.getFormattedText("history_user_gagged_by_you", user, null, null, -1, null)
					: ContactNames.getFormattedText("history_user_ungagged_by_you", user, null, null, -1, null);
		}
	}

	/**
	 * The own user being kicked never mentions the moderator.
	 */
	public static SpannableStringBuilder buildKickText(String user, String admin, boolean outgoing) {
		if (outgoing) {
			if (Contact.namesEqual(SeldezoClientHelper.getClient().getOwnUsername(), user)) {
				return ContactNames.getFormattedText("history_kicked", null, null, null, -1, null);
			} else {
				return (admin != null)
						? ContactNames.getFormattedText("history_user_kicked_by_moderator", user, null, admin, -1, null)
						: ContactNames.getFormattedText("history_user_kicked", user, null, null, -1, null);
			}
		} else {
			return ContactNames.getFormattedText("history_user_kicked_by_you", user, null, null, -1, null);
		}
	}

	/**
	 * For the own user, removal ignores admin; only additions name the moderator.
	 */
	public static SpannableStringBuilder buildModeratorChangeText(String user, String admin, boolean outgoing,
			boolean add) {
		if (outgoing) {
			if (Contact.namesEqual(SeldezoClientHelper.getClient().getOwnUsername(), user)) {
				return add
						? (admin != null) ? ContactNames.getFormattedText("history_mod_add_by", null, null, admin, -1,
								null) : ContactNames.getFormattedText("history_mod_add", null, null, null, -1, null)
						: ContactNames.getFormattedText("history_mod_rem", null, null, null, -1, null);
			} else {
				return add
						? (admin != null)
								? ContactNames.getFormattedText("history_user_mod_add_by", user, null, admin, -1, null)
								: ContactNames.getFormattedText("history_user_mod_add", user, null, null, -1, null)
						: (admin != null)
								? ContactNames.getFormattedText("history_user_mod_rem_by", user, null, admin, -1, null)
								: ContactNames.getFormattedText("history_user_mod_rem", user, null, null, -1, null);
			}
		} else {
			return add ? ContactNames.getFormattedText("history_user_mod_add_you", user, null, null, -1, null)
					: ContactNames.getFormattedText("history_user_mod_rem_you", user, null, null, -1, null);
		}
	}

	/**
	 * Same key layout as the moderator texts, except that own-user removal has a single variant.
	 */
	public static SpannableStringBuilder buildTrustChangeText(String user, String admin, boolean outgoing,
			boolean add) {
		if (outgoing) {
			if (Contact.namesEqual(SeldezoClientHelper.getClient().getOwnUsername(), user)) {
				return add
						? (admin != null)
								? ContactNames.getFormattedText("history_trust_add_mod", null, null, admin, -1, null)
								: ContactNames.getFormattedText("history_trust_add", null, null, null, -1, null)
						: ContactNames.getFormattedText("history_trust_rem", null, null, null, -1, null);
			} else {
				return add
						? (admin != null)
								? ContactNames.getFormattedText("history_user_trust_add_mod", user, null, admin, -1,
										null)
								: ContactNames.getFormattedText("history_user_trust_add", user, null, null, -1, null)
						: (admin != null)
								? ContactNames.getFormattedText("history_user_trust_rem_mod", user, null, admin, -1,
										null)
								: ContactNames.getFormattedText("history_user_trust_rem", user, null, null, -1, null);
			}
		} else {
			return add ? ContactNames.getFormattedText("history_user_trust_add_you", user, null, null, -1, null)
					: ContactNames.getFormattedText("history_user_trust_rem_you", user, null, null, -1, null);
		}
	}

	/**
	 * Mirrors buildModeratorChangeText with admin keys: incoming items take the "you" keys and
	 * outgoing own-user removal ignores admin.
	 */
	public static SpannableStringBuilder buildAdminChangeText(String user, String admin, boolean outgoing,
			boolean add) {
		if (outgoing) {
			if (Contact.namesEqual(SeldezoClientHelper.getClient().getOwnUsername(), user)) {
				return add
						? (admin != null) ? ContactNames.getFormattedText("history_admin_add_by", null, null, admin, -1,
								null) : ContactNames.getFormattedText("history_admin_add", null, null, null, -1, null)
						: ContactNames.getFormattedText("history_admin_rem", null, null, null, -1, null);
			} else {
				return add
						? (admin != null)
								? ContactNames.getFormattedText("history_user_admin_add_by", user, null, admin, -1,
										null)
								: ContactNames.getFormattedText("history_user_admin_add", user, null, null, -1, null)
						: (admin != null)
								? ContactNames.getFormattedText("history_user_admin_rem_by", user, null, admin, -1,
										null)
								: ContactNames.getFormattedText("history_user_admin_rem", user, null, null, -1, null);
			}
		} else {
			return add ? ContactNames.getFormattedText("history_user_admin_add_you", user, null, null, -1, null)
					: ContactNames.getFormattedText("history_user_admin_rem_you", user, null, null, -1, null);
		}
	}

	/**
	 * A users array of length 1 selects the singular key and any other length the plural. Only
	 * outgoing invites allow a null array, which selects the keys with no user list.
	 */
	public static SpannableStringBuilder buildAdhocInviteText(String admin, String[] users, boolean outgoing,
			boolean invite) {
		if (outgoing) {
			if (invite) {
				if (admin != null) {
					return (users == null)
							? ContactNames.getFormattedText("history_adhoc_invited_by_user", null, null, admin, -1,
									null)
							: ContactNames.getFormattedText(
									(users.length == 1)
											? "history_adhoc_user_invited_by_user"
											: "history_adhoc_users_invited_by_user",
									null, users, admin, -1, null);
				} else {
					return (users == null)
							? ContactNames.getFormattedText("history_adhoc_invited", null, null, null, -1, null)
							: ContactNames.getFormattedText(
									(users.length == 1) ? "history_adhoc_user_invited" : "history_adhoc_users_invited",
									null, users, null, -1, null);
				}
			} else {
				return ContactNames.getFormattedText(
						(users.length == 1) ? "history_adhoc_user_left" : "history_adhoc_users_left", null, users, null,
						-1, null);
			}
		} else {
			return ContactNames.getFormattedText(
					(users.length == 1) ? "history_adhoc_user_invited_by_you" : "history_adhoc_users_invited_by_you",
					null, users, null, -1, null);
		}
	}

	/**
	 * An empty name means the group name was reset. Otherwise the new name goes into the last
	 * formatting argument.
	 */
	public static SpannableStringBuilder buildAdhocRenameText(String admin, String name, boolean outgoing) {
		if (outgoing) {
			if (ImageUtils.isEmpty(name)) {
				if (admin != null)
					return ContactNames.getFormattedText("history_adhoc_name_reset_by_user", null, null, admin, -1,
							null);
				else
					return ContactNames.getFormattedText("history_adhoc_name_reset", null, null, null, -1, null);
			} else {
				if (admin != null)
					return ContactNames.getFormattedText("history_adhoc_renamed_by_user", null, null, admin, -1, name);
				else
					return ContactNames.getFormattedText("history_adhoc_renamed", null, null, null, -1, name);
			}
		} else {
			if (ImageUtils.isEmpty(name)) {
				return ContactNames.getFormattedText("history_adhoc_name_reset_by_you", null, null, null, -1, null);
			} else {
				return ContactNames.getFormattedText("history_adhoc_renamed_by_you", null, null, null, -1, name);
			}
		}
	}

	/**
	 * Returns the comparator for history message items.
	 * 
	 * @return An {@code ObjectComparator} that compares history message item
	 *         objects, strings or message identifiers.
	 */
	public static ObjectComparator getComparator() {
		// Built on the first call and reused through the static field afterwards.
		ObjectComparator result = comparatorCache;
		if (result == null) {
			result = new ObjectComparator() {
				@Override
				public int compare(Object x, Object y) {
					boolean l, r;
					String c, d;
					if (x != null) {
						if (x instanceof HistoryMessageItem) {
							// An item without a message yields an empty id through getMessageId.
							c = ((HistoryMessageItem)x).getMessageId();
							if (c == null)
								c = "";
							l = true;
						} else if (x instanceof String) {
							c = (String)x;
							l = true;
						} else if (x instanceof MessageItem) {
							// A message's id may be null; the final comparison treats null as an
							// empty string.
							c = ((MessageItem)x).getId();
							l = true;
						} else {
							c = "";
							l = false;
						}
					} else {
						c = "";
						l = false;
					}
					if (y != null) {
						if (y instanceof HistoryMessageItem) {
							d = ((HistoryMessageItem)y).getMessageId();
							if (d == null)
								d = "";
							r = true;
						} else if (y instanceof String) {
							d = (String)y;
							r = true;
						} else if (y instanceof MessageItem) {
							d = ((MessageItem)y).getId();
							r = true;
						} else {
							d = "";
							r = false;
						}
					} else {
						d = "";
						r = false;
					}
					// unsupported objects sort before supported ones
					return (l == r)
							? l
									? ImageUtils.toLowerCaseNormalized((c == null) ? "" : c)
											.compareTo(ImageUtils.toLowerCaseNormalized((d != null) ? d : ""))
									: 0
							: l ? 1 : -1;
				}
			};
			comparatorCache = result;
		}
		return result;
	}
}
