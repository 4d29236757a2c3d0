/*
 * Builds a custom-layout notification that shows the user's own sign-in state and, when one
 * applies, a selected contact with a push-to-talk button. cancel() reads the
 * NotificationEnvironment host into fields: status icon and colour, title, one count line, contact
 * name, last-activity text and icon, and sending or receiving flags. attachImages() reads only
 * those fields when it fills the collapsed and expanded RemoteViews, so the views reflect the last
 * cancel() run. show() keeps a ProfileImageLoader at the current profile size before delegating to
 * the base class, and hide() releases that loader, the RecentsUpdateTimer and cached bitmaps. The
 * class registers itself as the timer's listener, and onUpdate rebuilds through getNotification().
 */
package com.seldezo.ui.notifications

import android.app.Notification
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.lanrinex.pocid.R
import com.seldezo.client.core.IncomingMessage
import com.seldezo.client.core.OutgoingVoiceMessage
import com.seldezo.client.core.ChannelRef
import com.seldezo.client.core.MessageManager
import com.seldezo.core.cache.IconHelper
import com.seldezo.core.cache.IconNode
import com.seldezo.core.cache.IconStyle
import com.seldezo.platform.ImageUtils
import com.seldezo.ui.ContactRow
import com.seldezo.ui.ContactNames
import com.seldezo.ui.ProfileImageLoader
import com.seldezo.ui.RecentsUpdateTimer
import com.seldezo.ui.ListViews
import app.cache.RefCountedHandle
import app.chat.item.ChatItem
import app.chat.item.RecentsManager
import app.device.Clock
import app.history.MessageItem
import app.roster.ChannelWithSettings
import app.roster.Contact
import app.roster.AdhocConversation
import app.roster.User
import app.session.StringUtils
import app.text2.Strings
import java.text.NumberFormat
import java.util.HashMap

class ContactNotification(
    environment: NotificationEnvironment,
    type: Int,
    channelId: String
) : NotificationController(environment, type, channelId), RecentsUpdateTimer.RecentsListener {
    /**
     * Selected contact for the expanded view; it stays null when nothing is shown there, and
     * attachImages then sets no big content view.
     */
    private var contact: ChannelRef? = null
    /**
     * Node whose drawable supplies the expanded profile picture; it is written only through
     * setProfileImage, which stores the parent of the node it is given.
     */
    private var profileImage: IconNode? = null
    private var showProfile = false
    private var showStatus = false
    /**
     * statusImageName and statusImage select the user's own status bitmap, which fillViews draws
     * in the status button.
     */
    private var statusImage: IconStyle? = null
    private var statusImageName: String? = null
    /**
     * Name and style of the selected contact's status icon from ContactNames.getStatusIcon, drawn
     * either large or as a badge on the profile picture.
     */
    private var statusIconName: String? = null
    private var statusIconColor: IconStyle? = null
    /**
     * Drawable shown beside contactText in the expanded view; a value of 0 hides that view.
     */
    private var statusIconRes = 0
    private var statusText: String? = null
    private var contactName: String? = null
    private var contactText: String? = null
    private var receiving = false
    private var sending = false
    private var sendingConnecting = false
    private var pttEnabled = false
    private var title: String? = null
    private var countText: String? = null
    /**
     * True while signing in or out; it keeps the statusWheels view visible while the status button
     * is hidden.
     */
    private var transitioning = false

    /**
     * Created lazily in cancel() with this object as its listener; it is reset and dropped
     * whenever no contact is shown, and on hide().
     */
    private var imageLoader: RecentsUpdateTimer? = null
    /**
     * Recreated by show() whenever its image size differs from the notification profile dimension.
     */
    private var profileLoader: ProfileImageLoader? = null

    /**
     * Bitmaps recycled and cleared by hide().
     */
    private val bitmapCache = HashMap<String, Bitmap>()

    /**
     * Rebuilds the notification through the base class's getNotification().
     */
    override fun onUpdate() {
        getNotification()
    }

    /**
     * Replaces the held node with the parent of node, so passing null, or a node without a parent,
     * clears the expanded profile picture.
     */
    private fun setProfileImage(node: IconNode?) {
        val currentNode: IconNode? = profileImage
        if (currentNode != null) {
            currentNode.firstChild
        }
        profileImage = node?.parent
    }

    /**
     * A missing loader counts as size 0. With a 96-pixel dimension, the first call therefore
     * creates and prepares a new loader, and later calls reuse it until the dimension changes. The
     * old loader is released before it is replaced.
     */
    override fun show(): Notification? {
        val size: Int = ListViews.getDimensionPixelSize(R.dimen.notification_profile_size)
        val loader: ProfileImageLoader? = profileLoader
        if ((loader?.getImageSize() ?: 0) != size) {
            loader?.release()
            profileLoader = ProfileImageLoader()
            val newLoader: ProfileImageLoader? = profileLoader
            val callback: ImageLoadCallback = ImageLoadCallback(this)
            if (newLoader != null) {
                newLoader.prepare(callback, size)
            }
        }
        return super.show()
    }

    /**
     * Recomputes every field the views read from the host's current state. Signing in or out
     * yields a transitioning state with only a status text. Otherwise it picks one count line, the
     * small icon and colour, and a status text. Then, if the notification is shown, it fills the
     * contact fields.
     */
    override fun cancel() {
        val theme: IconHelper.IconTheme = IconHelper.IconTheme.LIGHT
        val strings: Strings? = host.strings
        val status: Int = host.status
        title = null
        statusText = null
        countText = null
        statusImageName = null
        statusImage = null
        transitioning = false
        // Defaults kept while signing in or out, because no status branch below runs then.
        var icon = R.drawable.wheels
        var color = R.color.status_offline_light
        if (host.isSigningIn) {
            transitioning = true
            statusText = strings?.getString("signing_in")
        } else if (host.isSigningOut) {
            transitioning = true
            statusText = strings?.getString("signing_out")
        } else {
            // Only the first non-zero count is shown, in the order pending messages, contact
            // requests, channel invites, address book contacts. For example, 0 pending and 3
            // requests gives x_contact_requests with %count% replaced by 3, formatted for the
            // default locale.
            val messagesPending: Int = host.messagesPending
            if (messagesPending > 0) {
                countText = if (strings != null) StringUtils.replaceAll(
                    strings.getString("x_messages_pending"),
                    "%count%",
                    NumberFormat.getInstance().format(messagesPending.toLong())
                ) else null
            } else {
                val contactRequests: Int = host.contactRequests
                if (contactRequests > 0) {
                    countText = if (strings != null) StringUtils.replaceAll(
                        strings.getString("x_contact_requests"),
                        "%count%",
                        NumberFormat.getInstance().format(contactRequests.toLong())
                    ) else null
                } else {
                    val channelInvites: Int = host.channelInvites
                    if (channelInvites > 0) {
                        countText = if (strings != null) StringUtils.replaceAll(
                            strings.getString("x_channel_invites"),
                            "%count%",
                            NumberFormat.getInstance().format(channelInvites.toLong())
                        ) else null
                    } else {
                        val addressBookCount: Int = host.addressBookCount
                        if (addressBookCount > 0) {
                            countText = if (strings != null) StringUtils.replaceAll(
                                strings.getString("x_address_book_contacts"),
                                "%count%",
                                NumberFormat.getInstance().format(addressBookCount.toLong())
                            ) else null
                        }
                    }
                }
            }
            // Statuses 3 and 4 are busy, 2 and 5 use the online/solo icons, anything else is offline
            val statusOnline = status == 2
            // When a count line is set, busy, solo and online use the _flag variant of the small
            // icon; the offline icon has no such variant.
            if (!statusOnline && (status == 3 || status == 4)) {
                icon = if (countText != null) {
                    R.drawable.ic_busy_flag
                } else {
                    R.drawable.ic_busy
                }
                statusImageName = "ic_status_user_busy"
                statusImage = IconHelper.IconTheme.Companion.combine(IconStyle.ORANGE, theme)
                color = R.color.status_busy_light
            } else if (!statusOnline && status != 5) {
                statusImageName = "ic_status_user_offline"
                statusImage = IconHelper.IconTheme.Companion.combine(IconStyle.GREY, theme)
                icon = R.drawable.ic_offline
                color = R.color.status_offline_light
            } else {
                if (host.isSolo) {
                    icon = if (countText != null) {
                        R.drawable.ic_solo_flag
                    } else {
                        R.drawable.ic_solo
                    }
                    statusImageName = "ic_status_user_solo"
                    statusImage = IconHelper.IconTheme.Companion.combine(IconStyle.TEAL, theme)
                    color = R.color.status_solo_light
                } else {
                    icon = if (countText != null) {
                        R.drawable.ic_online_flag
                    } else {
                        R.drawable.ic_online
                    }
                    statusImageName = "ic_status_user_online"
                    statusImage = IconHelper.IconTheme.Companion.combine(IconStyle.GREEN, theme)
                    color = R.color.status_available_light
                }

            }
            // Status 2 while solo shows details_solo; any other status is formatted by
            // formatContactState.
            if (strings != null) {
                statusText =
                    if (status == 2 && host.isSolo) strings.getString("details_solo") else strings.formatContactState(0, status, true, true, true, false, false)
            }
        }
        // Runs in every state, including signing in or out, so the title, colour and small icon
        // are always refreshed; the title falls back to displayName when there is no username.
        showStatus = host.isOnline
        title = host.username
        if (title == null) {
            title = host.displayName
        }
        setColor(host.context.resources.getColor(color))
        setSmallIcon(icon)
        // Contact fields are cleared first, so that when shownFlag is false or no target resolves,
        // attachImages draws only the collapsed content.
        receiving = false
        sending = false
        sendingConnecting = false
        contactName = null
        statusIconName = null
        pttEnabled = false
        contact = null
        if (shownFlag) {
            val session: MessageManager? = host.session
            val outgoingMessage: OutgoingVoiceMessage? = session?.getOutgoingMessage()
            val currentMessage: IncomingMessage? = session?.history
            // A contact with an outgoing message takes precedence over the selected one
            val outgoingContact = outgoingMessage?.contact
            // The outgoing message's contact is wrapped in a new ChannelRef so the PTT and
            // talk-screen intents target it.
            val current: ChannelRef? = if (outgoingContact is Contact) {
                ChannelRef(outgoingContact, null, null)
            } else {
                host.currentContact
            }
            // Everything below needs a Contact; a ChannelRef without one leaves contact null.
            val target: Contact? = current?.contact
            if (target != null) {
                contact = current
                showProfile = host.shouldShowProfile
                if (!showProfile) {
                    setProfileImage(null)
                } else {
                    val loader: ProfileImageLoader? = profileLoader
                    val handle: RefCountedHandle? =
                        if (loader == null) null
                        else {
                            // Scales the loader's image size by the status dimension over the
                            // profile dimension. With loader size 96, status 24 and profile 96,
                            // the request is 24; either dimension under 1 pixel yields 0.
                            val size: Float = if (showProfile) ListViews.getDimensionPixelSize(R.dimen.notification_profile_size)
                                .toFloat() else 0F
                            val density: Float = ListViews.getDimension(R.dimen.notification_status_size)
                            val scaledSize =
                                if (size < 1.0f || density < 1.0f) 0F else loader.getImageSize().toFloat() * density / size
                            loader.createImage(target, true, true, scaledSize, 0.0f)
                        }
                    // The handle is released only after setProfileImage has taken the node's
                    // parent from it.
                    setProfileImage(handle)
                    handle?.release()
                }
                contactName = ContactNames.getContactDisplayName(target)
                pttEnabled = host.canTalkTo(target)
                val statusInfo: IconHelper.IconRequest =
                    ContactNames.getStatusIcon(target, target.status, theme)
                statusIconName = statusInfo.name
                statusIconColor = statusInfo.style
                val recentProvider: RecentsManager? = host.statusProvider
                val item: ChatItem? = recentProvider?.getLastItem(target)
                val session2: MessageManager? = host.session
                val outgoingMessage2: OutgoingVoiceMessage? = session2?.getOutgoingMessage()
                val currentMessage2: IncomingMessage? = session2?.history
                val itemStrings: Strings? = host.strings
                // Live voice activity with this contact wins over the last chat item. Sending
                // shows connecting or sending text, receiving shows history_receiving, each with
                // its direction icon.
                var text: String? = null
                var contactIcon = 0
                if (outgoingMessage2 != null) {
                    if ((outgoingMessage2.contact as Contact).isSameContact(target)) {
                        text = if (outgoingMessage2.isPaused) {
                            itemStrings?.getString("status_channel_connecting")
                        } else {
                            itemStrings?.getString("msg_status_sending")
                        }
                        contactIcon = R.drawable.ic_message_outgoing_notif
                    }
                } else if (currentMessage2 != null && (currentMessage2.contact as Contact).isSameContact(target)) {
                    text = itemStrings?.getString("history_receiving")
                    contactIcon = R.drawable.ic_message_incoming_notif
                }
                // The live text is used only when an icon was chosen and the string resolved;
                // otherwise the last chat item, or the contact's own state, decides.
                if (contactIcon != 0 && !ImageUtils.isEmpty(text)) {
                    statusIconRes = contactIcon
                    contactText = text
                } else {
                    if (item != null) {
                        val incoming = item.isIncoming
                        val msgType = item.getType()
                        val pendingAction = item.isPendingAction
                        val msgState = item.getStatus()
                        // Progress and error icons are chosen only for items that are incoming,
                        // have a non-zero kind, or were authored under a name other than the
                        // user's; the user's own plain items fall through to the default direction
                        // icon.
                        if (incoming || item.kind != 0 || !Contact.namesEqual(
                                item.name,
                                host.username
                            )
                        ) {
                            // Example: an outgoing type 8 item with a pending action, status 2 and
                            // trustLevel 1 gets ic_message_sent_notif, and with any other
                            // trustLevel it gets ic_message_uploading_notif. Statuses 3 and 4 keep
                            // the current icon, which is defaulted below if still 0.
                            if (msgType == 8) {
                                if (pendingAction && msgState != 5) {
                                    val root = item.trustLevel
                                    contactIcon = if (msgState == 1 || item.readCount == Int.MAX_VALUE) {
                                        if (incoming && root == 1) contactIcon else R.drawable.ic_error_notif
                                    } else if (!incoming) {
                                        if (root == 1) {
                                            if (msgState == 2) R.drawable.ic_message_sent_notif else if (msgState == 3 || msgState == 4) contactIcon else R.drawable.ic_message_uploaded_notif
                                        } else R.drawable.ic_message_uploading_notif
                                    } else if (root == 1) contactIcon else R.drawable.ic_message_downloading_notif
                                }
                            } else if (msgType == 2 || msgType == 512 || msgType == 4096) {
                                // Status 1, or readCount at Int.MAX_VALUE, shows the error icon
                                // for outgoing items. A pending outgoing item in status 0 shows
                                // uploading, and in status 2 shows sent.
                                contactIcon = if (pendingAction && msgState != 5) {
                                    if (msgState == 1 || item.readCount == Int.MAX_VALUE) {
                                        if (incoming) contactIcon else R.drawable.ic_error_notif
                                    } else if (!incoming) {
                                        if (msgState != 0) {
                                            if (msgState == 2) R.drawable.ic_message_sent_notif else contactIcon
                                        } else R.drawable.ic_message_uploading_notif
                                    } else contactIcon
                                } else contactIcon
                            } else if (msgType == 1) {
                                // For type 1, status 6 selects the uploading icon when outgoing
                                // and the downloading icon when incoming; outgoing status 2
                                // selects sent.
                                contactIcon = if (pendingAction && msgState != 5) {
                                    if (!incoming) {
                                        if (msgState == 1 || item.readCount == Int.MAX_VALUE) {
                                            R.drawable.ic_error_notif
                                        } else if (msgState != 2) {
                                            if (msgState == 6) R.drawable.ic_message_uploading_notif else contactIcon
                                        } else R.drawable.ic_message_sent_notif
                                    } else {
                                        if (msgState == 6) R.drawable.ic_message_downloading_notif else contactIcon
                                    }
                                } else contactIcon
                            }
                        }
                        // Any item still left without an icon gets its plain direction icon.
                        if (contactIcon == 0) {
                            contactIcon = if (incoming) R.drawable.ic_message_incoming_notif else R.drawable.ic_message_outgoing_notif
                        }
                        // Text per type: 2 and 512 use the item text, with a default string when
                        // it is empty; 4096 uses the item text as is; 8192 uses an emergency
                        // string; all other types show the time since the item relative to
                        // Clock.getBaseTime().
                        if (msgType != 2) {
                            if (msgType != 512) {
                                if (msgType != 4096) {
                                    if (msgType != 8192) {
                                        val ut: Long = item.time
                                        text = ListViews.formatTimeSpan(
                                            ut, Clock.getBaseTime()
                                        )
                                    } else {
                                        var oid: String
                                        if (item.isIncoming) {
                                            // Incoming emergency keys depend on whether it
                                            // started, ended by DISCONNECT, or ended otherwise.
                                            // %user% is replaced by the author's label, and a
                                            // missing string yields null text.
                                            oid =
                                                if (item.isEmergencyStarted) "notification_emergency_initiated" else if (item.emergencyEndReason == MessageItem.ConnectionState.DISCONNECT) "notification_emergency_user_disconnected" else "notification_emergency_ended"
                                            text = if (itemStrings != null) {
                                                val sz: String? = itemStrings.getString(oid)
                                                if (sz != null) {
                                                    val arg: String = ContactNames.getContactLabel(item.author)
                                                    arg.let {
                                                        sz.replace(
                                                            "%user%",
                                                            it
                                                        )
                                                    }
                                                } else null
                                            } else null
                                        } else {
                                            // The user's own emergency items use the by-you keys,
                                            // which take no substitution.
                                            oid =
                                                if (item.isEmergencyStarted) "notification_emergency_initiated_by_you" else if (item.emergencyEndReason == MessageItem.ConnectionState.DISCONNECT) "notification_emergency_you_disconnected" else "notification_emergency_ended_by_you"
                                            text =
                                                if (itemStrings != null) itemStrings.getString(oid) else null
                                        }
                                    }
                                } else {
                                    text = item.text
                                }
                            } else {
                                text = item.text
                                if (ImageUtils.isEmpty(text)) text =
                                    if (itemStrings != null) itemStrings.getString("send_location_default") else null
                            }
                        } else {
                            text = item.text
                            if (ImageUtils.isEmpty(text)) text =
                                if (itemStrings != null) itemStrings.getString("default_call_alert_text") else null
                        }
                    } else {
                        // With no chat item, text comes from the contact itself; contacts that are
                        // neither User nor ChannelWithSettings get no text.
                        val isUser = target is User
                        if (isUser || target is ChannelWithSettings) {
                            val contactStatus: Int = target.status
                            if (isUser) {
                                text = ContactNames.getStatusText(
                                    target,
                                    true,
                                    false,
                                    false,
                                    contactStatus,
                                    ContactRow.ContactViewMode.CONTACT_LIST
                                )
                            } else {
                                val channel: ChannelWithSettings = target as ChannelWithSettings
                                if (channel is AdhocConversation) {
                                    // For an ad hoc conversation the arrow points in when someone
                                    // else invited the user, and the text is the time since the
                                    // invite.
                                    contactIcon =
                                        if (!Contact.namesEqual(channel.invitedBy, host.username)) R.drawable.ic_message_incoming_notif else R.drawable.ic_message_outgoing_notif
                                    text =
                                        ListViews.formatTimeSpan(channel.invitedOn, Clock.getBaseTime())
                                } else if (contactStatus == 2) {
                                    // Example: 5 online in a type 3 channel with 20 subscribers
                                    // gives 5/20, each number formatted with the default locale's
                                    // grouping.
                                    val type: Int = target.type
                                    text =
                                        NumberFormat.getInstance().format(channel.getOnlineCount().toLong())
                                    if ((type == 3 || type == 4) && channel.getSubscribers() > 0) {
                                        text =
                                            text + "/" + NumberFormat.getInstance()
                                                .format(channel.getSubscribers().toLong())
                                    }
                                } else if (channel.isPasswordProtected() && channel.passwordHash.isNullOrEmpty()) {
                                    // A password-protected channel with no stored hash reports an
                                    // invalid password before the dispatch state is checked.
                                    text = if (itemStrings != null) itemStrings.getString("status_invalid_password") else null
                                } else if (channel.getDispatchState() != 0) {
                                    text = if (itemStrings != null) itemStrings.getString("status_verified_phone_required") else null
                                } else {
                                    text =
                                        itemStrings?.formatContactState(target.type, contactStatus, true, true, true, false, false)
                                }
                            }
                        }
                    }
                    // The chat-item or contact-state result replaces whatever icon and text the
                    // previous cancel() left.
                    statusIconRes = contactIcon
                    contactText = text
                }
                // These flags drive the PTT button. Sending wins over receiving, and a paused
                // outgoing message is shown as connecting.
                if (outgoingMessage != null) {
                    if ((outgoingMessage.contact as Contact).isSameContact(target)) {
                        sending = true
                        sendingConnecting = outgoingMessage.isPaused
                    }
                } else if (currentMessage != null && (currentMessage.contact as Contact).isSameContact(target)) {
                    receiving = true
                }
                val statusProvider: RecentsManager? = host.statusProvider
                val lastItem: ChatItem? = statusProvider?.getLastItem(target)
                // One timer is kept across calls and only its time source changes: the last chat
                // item, or the contact when there is none.
                if (imageLoader == null) {
                    val timer = RecentsUpdateTimer(false)
                    timer.setListener(this)
                    imageLoader = timer
                }
                val currentLoader: RecentsUpdateTimer? = imageLoader
                if (currentLoader != null) {
                    currentLoader.setTimeSource(lastItem ?: target)
                }
            }
        }
        // With no contact to show, the timer is reset and dropped, so a later contact gets a fresh
        // one.
        if (contact == null) {
            val iLoader: RecentsUpdateTimer? = imageLoader
            if (iLoader != null) {
                iLoader.reset()
            }
            imageLoader = null
        }
    }

    /**
     * Builds the collapsed view in every state, but builds an expanded view only when a contact is
     * selected; with no contact the big content view is set to null. The profile node is added to
     * images only when its bitmap was put into the expanded view.
     */
    override fun attachImages(builder: NotificationCompat.Builder, images: MutableList<IconNode>) {
        builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
        val notifyContent = RemoteViews(host.context.packageName, R.layout.notification_view)
        fillViews(notifyContent)
        builder.setCustomContentView(notifyContent)
        var notifyContentExpanded: RemoteViews? = null
        if (contact != null) {
            notifyContentExpanded = RemoteViews(
                host.context.packageName,
                R.layout.notification_view_expanded
            )
            fillViews(notifyContentExpanded)
            if (showProfile) {
                val node = profileImage
                if (node != null) {
                    val descriptor = node.descriptor
                    var bitmap: Bitmap? = null
                    // Only a BitmapDrawable yields a bitmap here; any other drawable leaves the
                    // picture unset and the node out of images.
                    val im: Drawable? = descriptor?.get()
                    if (im is BitmapDrawable) {
                        bitmap = im.bitmap
                    }
                    if (bitmap != null) {
                        notifyContentExpanded.setImageViewBitmap(R.id.profilePicture, bitmap)
                        images.add(node)
                    }
                }
                // With a profile picture, the large status icon is hidden and the status appears
                // as a small badge; without one, the profile group and the badge are hidden
                // instead.
                notifyContentExpanded.setViewVisibility(R.id.contactStatus, View.GONE)
            } else {
                val statusIconBitmap: Bitmap? = IconHelper.IconFactory.loadBitmap(
                    statusIconName,
                    statusIconColor,
                    ListViews.getDimensionPixelSize(R.dimen.notification_status_size)
                )
                if (statusIconBitmap != null) {
                    notifyContentExpanded.setImageViewBitmap(R.id.contactStatus, statusIconBitmap)
                }
                notifyContentExpanded.setViewVisibility(R.id.profileGroup, View.GONE)
            }
            if (showProfile) {
                var bitmap: Bitmap? =
                    IconHelper.IconFactory.loadBitmap(
                        statusIconName,
                        statusIconColor,
                        ContactNames.getStatusIconSize(false)
                    )
                if (bitmap != null) {
                            notifyContentExpanded.setImageViewBitmap(R.id.profileStatus, bitmap)
                }
            } else {
                notifyContentExpanded.setViewVisibility(R.id.profileStatus, View.GONE)
            }
            notifyContentExpanded.setTextViewText(
                R.id.contactName,
                contactName ?: ""
            )
            // The literal 8 equals View.GONE.
            if (statusIconRes != 0) {
                notifyContentExpanded.setImageViewResource(
                    R.id.contactIcon,
                    statusIconRes
                )
            } else {
                notifyContentExpanded.setViewVisibility(R.id.contactIcon, 8)
            }
            if (contactText != null) {
                notifyContentExpanded.setTextViewText(R.id.contactText, contactText)
            } else {
                notifyContentExpanded.setViewVisibility(R.id.contactText, 8)
            }
            // While an outgoing message is still connecting, the progress view replaces the button
            var buttonColor = R.drawable.notification_ptt_button_idle_disabled
            var connecting = false
            // The button background is recording while sending, playing while receiving, and idle
            // otherwise. Playing and idle have a disabled variant used when pttEnabled is false.
            // Connecting needs no background because the button is then hidden.
            if (!sending) {
                if (receiving) {
                    buttonColor =
                        if (pttEnabled) R.drawable.notification_ptt_button_playing else R.drawable.notification_ptt_button_playing_disabled
                } else {
                    buttonColor =
                        if (pttEnabled) R.drawable.notification_ptt_button_idle else R.drawable.notification_ptt_button_idle_disabled
                }
            } else if (sendingConnecting) {
                connecting = true
            } else {
                buttonColor = R.drawable.notification_ptt_button_recording_pressed
            }
            // Listen-only channels hide the whole PTT frame, so neither the button nor the
            // progress view shows.
            if ((contact?.contact as? ChannelWithSettings)?.isListenOnly() == true) {
                notifyContentExpanded.setViewVisibility(R.id.pttFrame, View.GONE)
            } else if (connecting) {
                notifyContentExpanded.setViewVisibility(R.id.pttButton, View.GONE)
            } else {
                notifyContentExpanded.setViewVisibility(R.id.pttConnecting, View.GONE)
                notifyContentExpanded.setInt(
                    R.id.pttButton,
                    "setBackgroundResource",
                    buttonColor
                )
                notifyContentExpanded.setBoolean(
                    R.id.pttButton,
                    "setEnabled",
                    pttEnabled
                )
                notifyContentExpanded.setOnClickPendingIntent(
                    R.id.pttButton, host.getPttPendingIntent(
                        contact
                    )
                )
            }
            // The microphone image and the talk-screen intent are set whatever the PTT state,
            // including for listen-only channels.
            notifyContentExpanded.setImageViewResource(
                R.id.pttImage,
                R.drawable.ic_microphone_notif
            )
            notifyContentExpanded.setOnClickPendingIntent(
                R.id.openTalkScreenButton, host.getOpenTalkScreenIntent(
                    contact
                )
            )
        }
        builder.setCustomBigContentView(notifyContentExpanded)
    }

    /**
     * Fills the views shared by the collapsed and expanded layouts. When online, the status button
     * shows the user's status bitmap and opens contentIntent. Otherwise the button is made
     * invisible but keeps its space, and the wheels remain only while transitioning.
     */
    private fun fillViews(views: RemoteViews) {
        if (showStatus) {
            views.setViewVisibility(R.id.statusWheels, 8)
            views.setOnClickPendingIntent(R.id.statusButton, host.contentIntent)
            views.setImageViewBitmap(
                R.id.statusImage,
                IconHelper.IconFactory.loadBitmap(
                    statusImageName,
                    statusImage,
                    ListViews.getDimensionPixelSize(R.dimen.notification_progress_size)
                )
            )
            views.setImageViewResource(R.id.statusArrow, R.drawable.ic_contact_status_notif)
        } else {
            views.setViewVisibility(R.id.statusButton, View.INVISIBLE)
            views.setViewVisibility(R.id.statusArrow, View.GONE)
            views.setViewVisibility(R.id.statusImage, View.GONE)
            if (!transitioning) {
                views.setViewVisibility(R.id.statusWheels, View.GONE)
            }
        }
        views.setTextViewText(
            R.id.notificationTitle,
            title ?: ""
        )
        // A count line, when present, replaces the status text in the description.
        views.setTextViewText(
            R.id.notificationDescription,
            countText ?: statusText
        )
    }

    /**
     * Releases what cancel() and show() created, so a later show() starts fresh. A failing
     * recycle() is ignored, so the remaining bitmaps are still recycled and the map cleared.
     */
    override fun hide() {
        super.hide()
        val oldLoader: RecentsUpdateTimer? = imageLoader
        if (oldLoader != null) {
            oldLoader.reset()
        }
        imageLoader = null
        val oldP: ProfileImageLoader? = profileLoader
        if (oldP != null) {
            oldP.release()
        }
        profileLoader = null
        for (bitmap in bitmapCache.values) {
            if (!bitmap.isRecycled) {
                try {
                    bitmap.recycle()
                } catch (t: Throwable) {
                }
            }
        }
        bitmapCache.clear()
    }

    companion object {
        /** The contact the notification shows now; ImageLoadCallback drops images for others. */
        internal fun getContact(owner: ContactNotification): ChannelRef? = owner.contact

        /**
         * Lets code in the same module replace the profile node through setProfileImage, which
         * stores the node's parent.
         */
        internal fun updateProfileImage(owner: ContactNotification, node: IconNode?) = owner.setProfileImage(node)
    }
}
