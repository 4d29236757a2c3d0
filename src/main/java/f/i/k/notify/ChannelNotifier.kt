/*
 * Keeps one status-bar notification per dispatch channel listing its pending calls, keyed by
 * channel id. onChannelChanged creates or updates the notification while pending calls exist, and
 * hides it when none remain, releasing that channel's image provider. Images arrive later through
 * onImageReady, which sets them on the stored notification. Each map has its own lock, and when a
 * channel runs out of pending calls the image lock is taken inside the notification lock.
 */
package f.i.k.notify

import app.color.DrawableIds
import app.color.StringRes
import contact.Contact
import app.contacts.avatar.ContactImageListener
import app.contacts.avatar.ContactImageProvider
import app.dispatch.CallEnvironment
import app.dispatch.CallStatus
import app.dispatch.DispatchChannel
import chat.messages.ChatHistoryItem
import chat.messages.ChatMessage
import chat.messages.ContactMessage
import chat.messages.VoiceMessage
import chat.routing.TalkDestination
import chat.routing.RoutingTarget
import com.seldezo.core.cache.IconNode
import com.seldezo.plugins.PlugInNotification
import com.seldezo.plugins.PlugInNotificationFactory
import com.seldezo.ui.DimensionUtils

class ChannelNotifier(private val environment: CallEnvironment, private val internalNotifs: PlugInNotificationFactory) : ChannelObserver, ContactImageListener {
    private val notifs = HashMap<String?, PlugInNotification>()
    /**
     * Holds the image provider used for each channel's notification, so it can be released when
     * the channel has no pending calls or when clear runs.
     */
    private val profileImageHelpers = HashMap<String?, ContactImageProvider?>()

    override fun onChannelChanged(channel: DispatchChannel) {
        val channelState = channel.state
        // Channels that are inactive or have no state are ignored, so their notifications keep
        // their last state.
        if (channelState?.isActive() != true) {
            return
        }

        synchronized(notifs) {
            var notif = notifs[channel.id]
            val calls = channel.state?.filter {
                it.status == CallStatus.PENDING
            }
            if (!calls.isNullOrEmpty()) {
                if (notif == null) {
                    // Returns from the whole method when quiet mode blocks creation, so nothing is
                    // shown or stored.
                    notif = createNotification(channel) ?: return
                }
                notif.setTitle(channel.displayName)

                val details = calls.map { call ->
                    val message = call.messages.firstOrNull()
                    val destination = message?.recipient ?: call.user
                    // Each line is the localized info text with %name% replaced by the first
                    // message's recipient, or by the call's user when there is no message,
                    // followed by a text chosen by message type.
                    val info = environment.getStrings()?.getString("dispatch_notification_call_info").orEmpty().replace("%name%", destination)
                    val text = when (message) {
                        is ChatHistoryItem -> message.title
                        is ChatMessage -> environment.getStrings()?.getString("notification_image_message").orEmpty()
                        is ContactMessage -> environment.getStrings()?.getString("notification_audio_message").orEmpty()
                        is VoiceMessage -> environment.getStrings()?.getString("notification_location_message").orEmpty()
                        else -> ""
                    }
                    info + text
                }

                notif.setDetails(details)
                notif.setVisible(true)
                // Storing the notification after it is first created lets later changes update the
                // same one.
                notifs[channel.id] = notif
            } else if (notif != null) {
                // The hidden notification stays in the map and is shown again if pending calls
                // return.
                notif.setVisible(false)

                synchronized(profileImageHelpers) {
                    val helper = profileImageHelpers.remove(channel.id)
                    if (helper != null) {
                        helper.release()
                    }
                }
            }
        }
    }

    /**
     * Hides and forgets every notification, then releases every image provider; the two locks are
     * taken one after the other, not nested.
     */
    override fun clear() {
        synchronized(notifs) {
            notifs.values.forEach { notif ->
                notif.setVisible(false)
            }
            notifs.clear()
        }

        synchronized(profileImageHelpers) {
            profileImageHelpers.values.forEach { helper ->
                helper?.release()
            }
            profileImageHelpers.clear()
        }
    }

    private fun createNotification(channel: DispatchChannel): PlugInNotification? {
        // A notification is created unless quiet is set to true; missing settings or a missing
        // quiet value still allow it.
        if (environment.getSettings()?.getQuiet()?.value != true) {
            val notif = internalNotifs.createStatusBar(true)
            notif.setAction {
                // The action calls the routing policy's allowsRoute with a talk destination built
                // from the channel id, or an empty id when the channel has none, and the
                // NOTIFICATION target.
                environment.getRoutingPolicy()?.allowsRoute(TalkDestination(channel.id.orEmpty()), RoutingTarget.NOTIFICATION)
            }
            var image: IconNode? = null
            val helper = environment.getImageProvider()
            if (helper != null) {
                // Registers this notifier as the image listener, so onImageReady can apply the
                // image once it is ready.
                helper.prepare(this, DimensionUtils.getPixelSize(StringRes.grid27))
                image = helper.createImage(channel, environment.isReady(), true, 0f, 0f)
            }
            notif.setImage(image)
            notif.setPriority(DrawableIds.ic_text)
            synchronized(profileImageHelpers) {
                // Stored even when no provider exists; clear skips null entries when releasing.
                profileImageHelpers[channel.id] = helper
            }
            return notif
        }
        return null
    }

    override fun onImageReady(image: IconNode, contact: Contact) {
        // Looks up by the contact's id, which must equal the channel id used as key. A contact
        // that is not a DispatchChannel throws ClassCastException.
        synchronized(notifs) {
            val call = notifs[(contact as DispatchChannel).id]
            call?.setImage(image)
        }
    }
}
