/*
 * Presents one chat image as a contact row with a status icon, sender and destination text, review
 * status and vote counts; the image comes from either a live ImageMessage or a stored ChatItem.
 * bind stores both sources and calls bindView, which resolves the sender into contact and the
 * channel into contact4, then refreshes the row through updateState and createView, labels the
 * approve and decline buttons and sets the admin controls and thumbnail tap. Wherever both sources
 * are read, a set live message wins over the history item. Senders or channels missing from the
 * contact list are replaced by two placeholder objects that the item keeps and renames between
 * binds. reset clears these with the rest of the state so the item can be reused, and subclasses
 * supply the review state and decide whether admin controls fade.
 */
package com.seldezo.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.ClientCore;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.cache.IconStyle;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;

import com.seldezo.client.accounts.BaseAccount;
import app.chat.item.ChatItem;
import app.history.ImageMessage;
import app.roster.ChannelWithSettings;
import app.roster.ChannelUser;
import app.roster.Contact;
import app.roster.User;
import app.device.Clock;
import app.text2.Strings;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;

abstract class MessageImageItem extends ContactRowPresenter implements View.OnClickListener {
    /**
     * Live message; when set it takes precedence over historyMessage wherever both are read.
     */
    private ImageMessage message;
    /**
     * Stored history entry, read only when message is null.
     */
    private ChatItem historyMessage;
    /**
     * Placeholder for a sender not in the contact list, created and renamed by resolveContact and
     * never marked persistent.
     */
    private User sender;
    /**
     * Placeholder for a channel not in the contact list, kept and renamed by resolveChannel.
     */
    private ChannelWithSettings recipient;
    private boolean expanded;
    private boolean compact;
    /**
     * True once the approve and decline labels are set; bindView skips relabelling until
     * resetButtonsBound clears it.
     */
    private boolean buttonsBound;
    private boolean active;
    private boolean bound;
    /**
     * Held weakly so a recycled or discarded view can be collected, after which getView2 returns
     * null.
     */
    private WeakReference<View> viewRef;
    private int position;

    public MessageImageItem(boolean findViewById) {
        setContact(null, ContactRow.ContactViewMode.TALK_SCREEN, true, findViewById);
    }

    /**
     * Returns the channel from the contact list when it is known; otherwise one reused
     * non-persistent placeholder, created on first need and reset and renamed only when the name
     * changes, so rebinding the same unknown channel returns the same object untouched.
     */
    private ChannelWithSettings resolveChannel(String name) {
        ChannelWithSettings channelByName = SeldezoClientHelper.getClient().getContacts().findChannel(name);
        if (channelByName != null) {
            return channelByName;
        }
        if (this.recipient == null) {
            this.recipient = new ChannelWithSettings(name);
            this.recipient.setPersistent(false);
        } else {
            if (!Contact.namesEqual(this.recipient.getName(), name)) {
                this.recipient.reset();
                this.recipient.setName(name);
            }
        }
        return this.recipient;
    }

    /**
     * Picks the status icon. Status 5 goes straight to the plain incoming or outgoing arrow. A
     * failure is status 1 or a transfer error of Integer.MAX_VALUE; it gives the red ic_error only
     * in the secondary slot and only if the message is outgoing or its transfer status isn't 1,
     * otherwise the arrow. Without failure, a transfer status other than 1 gives downloading or
     * uploading, and a finished outgoing transfer gives sent for status 2, the arrow for 3 or 4,
     * and uploaded otherwise.
     */
    private Drawable getStatusDrawable(boolean isSecondary) {
        if (message == null && historyMessage == null) {
            return null;
        }
        IconStyle primary;
        String iconName = null;
        if (isSecondary) {
            primary = IconStyle.DEFAULT_SECONDARY;
        } else {
            primary = IconStyle.DEFAULT_PRIMARY;
        }
        boolean incoming = message != null ? message.isIncoming() : historyMessage.isIncoming();
        int status = message != null ? message.getStatus() : historyMessage.getStatus();
        if (status != 5) {
            int transferStatus = message != null ? message.getTransferStatus() : historyMessage.getTrustLevel();
            int transferError = message != null ? message.getTransferError() : historyMessage.getTransferError();
            if (!(status == 1 || transferError == Integer.MAX_VALUE)) {
                if (incoming) {
                    if (transferStatus != 1) {
                        iconName = "ic_message_downloading";
                    }
                } else if (transferStatus != 1) {
                    iconName = "ic_message_uploading";
                } else {
                    if (status == 2) {
                        iconName = "ic_message_sent";
                    } else if (status != 3 && status != 4) {
                        iconName = "ic_message_uploaded";
                    }
                }
            } else if (!incoming || transferStatus != 1) {
                if (isSecondary) {
                    primary = IconStyle.RED;
                    iconName = "ic_error";
                }
            }
        }
        if (iconName == null) {
            if (incoming) {
                iconName = "ic_message_incoming";
            } else {
                iconName = "ic_message_outgoing";
            }
        }
        // For example, an outgoing message with status 2, transfer status 1 and error 0 ends as
        // ic_message_sent in the DEFAULT_PRIMARY style when isSecondary is false.
        return IconHelper.loadDrawable(iconName, primary);
    }

    /**
     * An empty source gives the bare time span measured against Clock.getBaseTime. Any other
     * source picks the camera or library phrase, with %time% replaced by that span, or by an empty
     * string if the span is null. Every source other than "camera" counts as the library.
     */
    private CharSequence formatTime(String source, long time) {
        if (ImageUtils.isEmpty(source)) {
            return ListViews.formatTimeSpan(time, Clock.getBaseTime());
        }
        boolean fromCamera = source != null && source.equals("camera");
        String text = AppGlobals.getNetworkFactory().getString(fromCamera ? "history_image_time_from_camera" : "history_image_time_from_library");
        String timeText = ListViews.formatTimeSpan(time, Clock.getBaseTime());
        return text.replace("%time%", timeText == null ? "" : timeText);
    }

    /**
     * Returns the sender placeholder, creating it on first use and resetting and renaming it when
     * the name differs. The account's display name becomes the alias only when the placeholder is
     * first created for the account's own username.
     */
    private User resolveContact(String name) {
        if (sender == null) {
            sender = new User(name, "", 0);
            sender.setPersistent(false);
            BaseAccount account = SeldezoClientHelper.getClient().getAccount();
            if (Contact.namesEqual(sender.getName(), account.getUsername())) {
                sender.setAlias(account.getDisplayName());
            }
        } else if (!Contact.namesEqual(sender.getName(), name)) {
            sender.reset();
            sender.setName(name);
        }
        return sender;
    }

    /**
     * A null channel user gives null. An external channel user is always shown through the
     * placeholder by display name. Others are looked up by login name in the contacts and fall
     * back to the placeholder.
     */
    private User resolveContactFor(ChannelUser channelUser) {
        if (channelUser == null) {
            return null;
        }
        if (channelUser.getExternalUser() != null) {
            return resolveContact(channelUser.getDisplayName());
        }
        User user = SeldezoClientHelper.getClient().getContacts().findUser(channelUser.getName());
        if (user == null) {
            return resolveContact(channelUser.getName());
        }
        return user;
    }

    /**
     * Contact-list user with this name, else the sender placeholder.
     */
    private User resolveContactByName(String name) {
        User user = SeldezoClientHelper.getClient().getContacts().findUser(name);
        if (user == null) {
            return resolveContact(name);
        }
        return user;
    }

    /**
     * super.reset runs first; then every per-item field, including both placeholders, is cleared
     * and showStatus goes back to true, so a pooled item starts like a new one.
     */
    @Override
    public void reset() {
        super.reset();
        this.viewRef = null;
        this.position = 0;
        this.historyMessage = null;
        this.message = null;
        this.sender = null;
        this.recipient = null;
        this.expanded = false;
        this.compact = false;
        this.showStatus = true;
        this.buttonsBound = false;
        this.active = false;
        this.bound = false;
    }

    @Override
    protected Drawable getNameIcon() {
        return null;
    }

    /**
     * The secondary slot shows the full status icon. The primary slot shows only the red error
     * icon, under the same failure test as getStatusDrawable, and is hidden otherwise.
     */
    @Override
    protected void showExtraIcon(ImageView imageView, boolean secondary) {
        Drawable drawable;
        if (message != null || historyMessage != null) {
            if (secondary) {
                drawable = getStatusDrawable(true);
            } else {
                boolean incoming = message != null ? message.isIncoming() : historyMessage.isIncoming();
                int status = message != null ? message.getStatus() : historyMessage.getStatus();
                if (status != 5) {
                    int transferStatus = message != null ? message.getTransferStatus() : historyMessage.getTrustLevel();
                    int transferError = message != null ? message.getTransferError() : historyMessage.getTransferError();
                    if ((status == 1 || transferError == Integer.MAX_VALUE) && (!incoming || transferStatus != 1)) {
                        drawable = IconHelper.loadDrawable("ic_error", IconStyle.RED);
                    } else {
                        drawable = null;
                    }
                } else {
                    drawable = null;
                }
            }
        } else {
            drawable = null;
        }
        // 0 and 8 are View.VISIBLE and View.GONE, so the icon view takes no space when there is
        // nothing to draw.
        imageView.setVisibility(drawable != null ? 0 : 8);
        imageView.setImageDrawable(drawable);
    }

    @Override
    protected boolean isUploadShown() {
        return false;
    }

    @Override
    protected void clearRow(View view) {
    }

    /**
     * Lets the subclass decide whether updateAdminIcon animates a change in the admin controls'
     * visibility.
     */
    public abstract boolean canShowAdmin(MessageImageItem messageImageItem, View view);

    /**
     * Fills the review-status line and vote counts after the superclass fills the rest of the row.
     * A null view gives null, because this item never inflates one. Both parts need a live message
     * with a channel, so history items and direct messages show no status and zero votes.
     */
    @Override
    public synchronized View createView(View view, ViewGroup viewGroup) {
        if (view == null) {
            return null;
        }
        super.createView(view, viewGroup);
        CharSequence charSequence;
        int votesUp;
        int votesDown;
        TextView textView = (TextView) view.findViewById(R.id.desc);
        TextView textView2 = (TextView) view.findViewById(R.id.name_votes_up);
        TextView textView3 = (TextView) view.findViewById(R.id.name_votes_down);
        if (!(message == null || contact4 == null)) {
            ClientCore client = SeldezoClientHelper.getClient();
            boolean incoming = message.isIncoming();
            // Review state comes from the subclass; updateAdminIcon treats -1 as no review in
            // progress.
            int reviewState = getReviewState(this, view);
            int reviewStatus = message.getReviewStatus();
            String reviewer = message.getReviewedBy();
            int role = contact4.getUserRole();
            boolean isApproved = true;
            // Once a review is approved or declined, the outcome is shown only to members whose
            // channel role is 3.
            if (role != 3 && (reviewStatus == 1 || reviewStatus == 2)) {
                charSequence = null;
            } else {
                int status = message.getStatus();
                // Otherwise text appears for incoming images only if the user can moderate the
                // channel, and for outgoing images only at status 2, 3 or 4.
                if ((!incoming || !contact4.canModerate()) && (incoming || (status != 2 && status != 3 && status != 4))) {
                    charSequence = null;
                } else {
                    Strings strings = AppGlobals.getNetworkFactory();
                    // A review in progress (state 1 or 2) overrides the stored review status.
                    if (reviewState == 1 || reviewState == 2) {
                        charSequence = new SpannableStringBuilder(strings.getString("img_status_reviewing"));
                    } else if (reviewStatus == 0) {
                        // A pending review is offered for outgoing images, and for incoming ones
                        // only once a local copy exists.
                        if (!incoming || !ImageUtils.isEmpty(message.getLocalPath())) {
                            charSequence = new SpannableStringBuilder(strings.getString("img_status_review"));
                        } else {
                            charSequence = null;
                        }
                    } else if (reviewStatus == 1 || reviewStatus == 2) {
                        // Review status 1 is approved and 2 is declined; with no reviewer name an
                        // approval shows nothing, while a decline shows the plain declined text.
                        if (reviewStatus != 1) {
                            isApproved = false;
                        }
                        if (ImageUtils.isEmpty(reviewer)) {
                            if (isApproved) {
                                charSequence = null;
                            } else {
                                charSequence = new SpannableStringBuilder(strings.getString("img_status_declined"));
                            }
                        } else if (Contact.namesEqual(reviewer, client.getOwnUsername())) {
                            charSequence = ContactNames.getFormattedText(isApproved ? "img_status_approved_by_you" : "img_status_declined_by_you", null, null, null, -1L, null);
                        } else {
                            // A reviewer missing from the contacts is named by the raw reviewer
                            // string.
                            User moderator = client.getContacts().findUser(reviewer);
                            charSequence = ContactNames.getFormattedText(isApproved ? "img_status_approved_by_moderator" : "img_status_declined_by_moderator", null, null, moderator != null ? moderator.getDisplayName() : reviewer, -1L, null);
                        }
                    } else if (reviewStatus == 3) {
                        charSequence = new SpannableStringBuilder(strings.getString("img_status_expired"));
                    } else {
                        charSequence = null;
                    }
                }
            }
            votesUp = message.getUpVotes();
            votesDown = message.getDownVotes();
        } else {
            charSequence = null;
            votesUp = 0;
            votesDown = 0;
        }
        if (textView != null) {
            textView.setText(charSequence != null ? charSequence.subSequence(0, charSequence.length()) : "");
            // The line is hidden when its text is empty, so it takes no space.
            textView.setVisibility(ImageUtils.isEmpty(charSequence) ? View.GONE : View.VISIBLE);
        }
        if (textView2 != null) {
            // Each count view shows only for a positive count, formatted for the default locale;
            // 1234 up votes reads 1,234 in an English locale.
            textView2.setVisibility(votesUp > 0 ? View.VISIBLE : View.GONE);
            if (votesUp > 0) {
                IconHelper.setTextIcon(textView2, "ic_thumb_up", IconStyle.GREEN, ContactNames.getLastSeenTime());
                textView2.setText(NumberFormat.getInstance().format((long) votesUp));
            }
        }
        if (textView3 != null) {
            textView3.setVisibility(votesDown > 0 ? View.VISIBLE : View.GONE);
            if (votesDown > 0) {
                IconHelper.setTextIcon(textView3, "ic_thumb_down", IconStyle.RED, ContactNames.getLastSeenTime());
                textView3.setText(NumberFormat.getInstance().format((long) votesDown));
            }
        }
        return view;
    }

    public ImageMessage getMessage() {
        return this.message;
    }

    public int getPosition() {
        return this.position;
    }

    /**
     * Null before setView has run, or after the view has been collected.
     */
    public View getView2() {
        if (this.viewRef == null) {
            return null;
        }
        return this.viewRef.get();
    }

    public ChatItem getHistoryMessage() {
        return this.historyMessage;
    }

    public boolean isCompact() {
        return this.compact;
    }

    public boolean isExpanded2() {
        return this.expanded;
    }

    @Override
    public CharSequence getInfoText() {
        // Live message first, then the history item; an empty string when neither is bound.
        if (this.message != null) {
            return formatTime(this.message.getSource(), this.message.getTimestamp());
        } else if (this.historyMessage != null) {
            return formatTime(this.historyMessage.getSource(), this.historyMessage.getTimestamp());
        } else {
            return "";
        }
    }

    @Override
    public void onClick(View view) {
        // Does nothing before a sender is resolved or when the view has no activity. With a
        // channel it opens the sender's profile within that channel, otherwise the plain contact
        // profile.
        if (this.contact == null) {
            return;
        }
        Activity activity = ListViews.getActivity(view);
        if (activity != null) {
            if (this.contact4 != null) {
                MainActivity.openChannelProfile(activity, this.contact.getName(), this.contact4.getName());
            } else {
                MainActivity.openContactProfile(activity, this.contact);
            }
        }
    }

    /**
     * Builds the heading "sender > role, recipient". Outgoing items use the localized "you" text
     * as the sender, and incoming ones take the superclass name, giving null if that is null. The
     * recipient is dropped when it matches the author, and the roles "admin" and "mute" become
     * localized group names.
     */
    @Override
    protected CharSequence getDisplayName2(View view) {
        String role;
        String recipientName;
        ChannelUser file;
        SpannableStringBuilder spannableStringBuilder;
        if (this.message == null && this.historyMessage == null) {
            return null;
        }
        if (this.message != null) {
            role = this.message.getSubchannel();
            if (role == null) {
                role = "";
            }
            recipientName = this.message.getRecipientName();
            if (recipientName == null) {
                recipientName = "";
            }
            if (this.message.isIncoming()) {
                file = this.message.getFile();
            } else {
                file = null;
            }
            if (this.message.isIncoming()) {
                spannableStringBuilder = null;
            } else {
                spannableStringBuilder = new SpannableStringBuilder(AppGlobals.getNetworkFactory().getString("contacts_you"));
            }
        } else {
            role = this.historyMessage.getRecipientRole();
            if (role == null) {
                role = "";
            }
            recipientName = this.historyMessage.getChannelUser();
            if (recipientName == null) {
                recipientName = "";
            }
            if (this.historyMessage.isIncoming()) {
                file = this.historyMessage.getAuthor();
            } else {
                file = null;
            }
            if (this.historyMessage.isIncoming()) {
                spannableStringBuilder = null;
            } else {
                spannableStringBuilder = new SpannableStringBuilder(AppGlobals.getNetworkFactory().getString("contacts_you"));
            }
        }
        // Only incoming items have an author, so this check never drops the recipient of an
        // outgoing item.
        if (file != null && file.isSameName(recipientName)) {
            recipientName = "";
        }
        if (spannableStringBuilder == null) {
            CharSequence displayName2 = super.getDisplayName2(view);
            if (displayName2 == null) {
                return null;
            }
            spannableStringBuilder = new SpannableStringBuilder(displayName2);
        }
        Strings networkFactory = AppGlobals.getNetworkFactory();
        if (role.length() > 0) {
            if (role.equals("admin")) {
                role = networkFactory.getString("details_all_admins");
            } else if (role.equals("mute")) {
                role = networkFactory.getString("details_all_untrusted");
            }
        }
        // The separator is added only if a role or recipient remains. For example, an outgoing
        // item with role "admin" and recipient "bob" gives the "you" text, " > ", the all-admins
        // text, ", " and the user label for bob.
        if (!(ImageUtils.isEmpty(role) && ImageUtils.isEmpty(recipientName))) {
            int start = spannableStringBuilder.length();
            spannableStringBuilder.append(" > ");
            // 17 is Spanned.SPAN_INCLUSIVE_EXCLUSIVE, so text appended right after the separator
            // does not take its secondary style.
            spannableStringBuilder.setSpan(ContactNames.getContactSecondaryStyle(), start, spannableStringBuilder.length(), 17);
            if (!ImageUtils.isEmpty(role)) {
                spannableStringBuilder.append(role);
            }
            if (!ImageUtils.isEmpty(recipientName)) {
                if (!ImageUtils.isEmpty(role)) {
                    int length = spannableStringBuilder.length();
                    spannableStringBuilder.append(", ");
                    spannableStringBuilder.setSpan(ContactNames.getContactSecondaryStyle(), length, spannableStringBuilder.length(), 17);
                }
                String label = ContactNames.getUserLabel(recipientName);
                if (label == null) {
                    label = "";
                }
                spannableStringBuilder.append(label);
            }
        }
        return spannableStringBuilder.subSequence(0, spannableStringBuilder.length());
    }

    /**
     * Needs a contact_parent ViewGroup whose first child is the row; without one nothing changes.
     */
    public void bindView(View view) {
        if (view != null) {
            View contactParent = view.findViewById(R.id.contact_parent);
            if (contactParent instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) contactParent;
                View childAt = group.getChildAt(0);
                if (childAt == null) {
                    return;
                }
                if (this.message != null) {
                    childAt.setVisibility(0);
                    // Incoming channel images name the sender through the message's channel user
                    // and find the channel by display name. Incoming direct images use the display
                    // name as the sender, and outgoing images always use the own user.
                    if (this.message.isIncoming()) {
                        if (this.message.isChannelMessage()) {
                            this.contact = resolveContactFor(this.message.getFile());
                            this.contact4 = resolveChannel(this.message.getDisplayName());
                        } else {
                            this.contact = resolveContactByName(this.message.getDisplayName());
                            this.contact4 = null;
                        }
                    } else if (this.message.isChannelMessage()) {
                        this.contact = resolveContactByName(SeldezoClientHelper.getClient().getOwnUsername());
                        this.contact4 = resolveChannel(this.message.getDisplayName());
                    } else {
                        this.contact = resolveContactByName(SeldezoClientHelper.getClient().getOwnUsername());
                        this.contact4 = null;
                    }
                } else if (this.historyMessage != null) {
                    childAt.setVisibility(0);
                    // Kinds 1, 3 and 4 are channel items and kind 0 is a direct item; an incoming
                    // item of any other kind leaves contact and contact4 as the previous bind set
                    // them.
                    int contactType = this.historyMessage.getKind();
                    if (this.historyMessage.isIncoming()) {
                        ChannelUser channelUser = this.historyMessage.getAuthor();
                        if (contactType == 1 || contactType == 3 || contactType == 4) {
                            if (channelUser != null) {
                                this.contact = resolveContactFor(channelUser);
                            } else {
                                this.contact = null;
                            }
                            this.contact4 = resolveChannel(this.historyMessage.getName());
                        } else if (contactType == 0) {
                            this.contact = resolveContactByName(this.historyMessage.getName());
                            this.contact4 = null;
                        }
                    } else {
                        this.contact = resolveContactByName(SeldezoClientHelper.getClient().getOwnUsername());
                        if (contactType == 1 || contactType == 3 || contactType == 4) {
                            this.contact4 = resolveChannel(this.historyMessage.getName());
                        } else {
                            this.contact4 = null;
                        }
                    }
                } else {
                    // With nothing bound the row is hidden and the placeholders are reset but kept
                    // for reuse.
                    childAt.setVisibility(8);
                    this.contact = null;
                    this.contact4 = null;
                    if (this.sender != null) {
                        this.sender.reset();
                    }
                    if (this.recipient != null) {
                        this.recipient.reset();
                    }
                }
                // contact and contact4 must be set before this, because createView and
                // updateAdminIcon read them.
                updateState();
                createView(childAt, null);
                Strings networkFactory = AppGlobals.getNetworkFactory();
                if (!this.buttonsBound) {
                    this.buttonsBound = true;
                    // The cast requires the layout to hold a RoundedFrameLayout under
                    // R.id.buttons.
                    FrameLayout buttons = (RoundedFrameLayout) view.findViewById(R.id.buttons);
                    Clickify.setMenuText(buttons.findViewById(R.id.approve), networkFactory.getString("approve"));
                    Clickify.setMenuText(buttons.findViewById(R.id.decline), networkFactory.getString("decline"));
                }
                updateAdminIcon(view);
                View thumbnailParent = childAt.findViewById(R.id.thumbnail_parent);
                // Admins get no profile tap on the thumbnail, and neither does a row without a
                // resolved sender.
                boolean isCurrentUserAdmin = SeldezoClientHelper.getClient().isCurrentUserAdmin();
                thumbnailParent.setOnClickListener((!isCurrentUserAdmin && this.contact != null) ? this : null);
                thumbnailParent.setFocusable(!isCurrentUserAdmin && this.contact != null);
                thumbnailParent.setClickable(!isCurrentUserAdmin && this.contact != null);
                thumbnailParent.setContentDescription(isCurrentUserAdmin ? "" : networkFactory.getString("details_profile"));
            }
        }
    }

    /**
     * Shows the admin controls only when every condition holds: a live image pending review
     * (status 0) with a local copy, in a channel with status 2 that the user can moderate, while
     * online, while the info icon shows this message's id, and with no review in progress (state
     * -1). If any condition fails they are hidden.
     */
    public void updateAdminIcon(View view) {
        if (view != null) {
            View findViewById = view.findViewById(R.id.admin);
            GalleryImageView galleryImageView = (GalleryImageView) view.findViewById(R.id.info_icon);
            boolean showAdmin = false;
            if (this.message != null && this.message.getReviewStatus() == 0 && this.contact4 != null && !ImageUtils.isEmpty(this.message.getLocalPath()) && this.contact4.getStatus() == 2 && this.contact4.canModerate()) {
                if (SeldezoClientHelper.getClient().isOnline() && galleryImageView.isImageKey(this.message.getId()) && getReviewState(this, view) == -1) {
                    showAdmin = true;
                }
            }
            boolean shown;
            if (findViewById.getVisibility() == 0) {
                shown = true;
            } else {
                shown = false;
            }
            // Visibility changes only on a real change, with a 100 ms decelerating fade when the
            // subclass allows it; passing null clears any earlier animation.
            if (shown != showAdmin) {
                Animation alphaAnimation;
                if (canShowAdmin(this, view)) {
                    alphaAnimation = new AlphaAnimation(showAdmin ? 0.0f : 1.0f, showAdmin ? 1.0f : 0.0f);
                    alphaAnimation.setInterpolator(new DecelerateInterpolator());
                    alphaAnimation.setDuration(100);
                } else {
                    alphaAnimation = null;
                }
                findViewById.setAnimation(alphaAnimation);
                findViewById.setVisibility(showAdmin ? 0 : 8);
            }
        }
    }

    public void resetButtonsBound() {
        this.buttonsBound = false;
    }

    /**
     * Rebinds the item's view with its button labels set again, after the language or theme
     * changed.
     */
    public void refreshAppearance() {
        // If the view has been collected, bindView gets null and does nothing, but the flag stays
        // cleared for the next bind.
        resetButtonsBound();
        bindView(getView2());
    }

    public abstract int getReviewState(MessageImageItem messageImageItem, View view);

    /**
     * Only the primary avatar slot is used, and it shows the status icon.
     */
    @Override
    protected Drawable getAvatarDrawable(boolean isSecondary) {
        if (isSecondary) {
            return null;
        }
        return getStatusDrawable(false);
    }

    public void setView(View view, int position) {
        // The view is kept weakly, and position is returned as given by getPosition.
        this.viewRef = new WeakReference<>(view);
        this.position = position;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * The gallery marks the page on screen active and every other page inactive.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Set once the page's image has been bound and its loading requested.
     */
    public void setBound(boolean bound) {
        this.bound = bound;
    }

    /**
     * Either source may be null; with both null, bindView hides the row.
     */
    public void bind(View view, ImageMessage imageMessage, ChatItem chatItem) {
        this.message = imageMessage;
        this.historyMessage = chatItem;
        bindView(view);
    }
}
