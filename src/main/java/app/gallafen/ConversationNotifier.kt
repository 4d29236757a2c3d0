package app.gallafen

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import app.device.Clock
import chat.messages.MessageSession
import app.unattended.reason.NotificationAction
import app.unattended.reason.UnattendedRemovalReason
import chat.routing.RoutingPolicy
import chat.routing.RoutingTarget
import chat.routing.TalkDestination
import app.text2.Strings
import com.seldezo.plugins.PlugInNotification
import com.seldezo.plugins.PlugInNotificationAction
import com.seldezo.plugins.PlugInNotificationFactory
import java.util.ArrayList
import java.util.HashMap

/**
 * Показывает и закрывает уведомления о новых разговорах.
 *
 * @param internalNotifs Интерфейс для создания уведомлений в статус-бара.
 * @param navigator Интерфейс для открытия страницы разговора, когда пользователь нажимает на уведомление или на "Ответить".
 */
class ConversationNotifier(
    private val internalNotifs: PlugInNotificationFactory,
    private val navigator: RoutingPolicy,
    private val languageManager: Strings,
    private val messageManager: MessageSession
) : ConversationStore {

    /**
     * Keyed by NewConversation.id. Access happens only inside synchronized(notifs) in show and
     * dismiss.
     */
    private val notifs = HashMap<String, PlugInNotification>()
    private val conversationsRelay: Subject<NewConversation> = PublishSubject.create()
    val relay: Subject<NewConversation> get() = conversationsRelay

    override val stream: Observable<NewConversation> get() = conversationsRelay

    private fun handleRespond(convo: NewConversation, action: NotificationAction) {
        convo.analyticsEvent.putProperty("system_notif_respond", action.key)
        navigator.allowsRoute(TalkDestination(convo.contact.id.orEmpty()), RoutingTarget.NOTIFICATION)
    }

    private fun createNewNotification(convo: NewConversation): PlugInNotification {
        val notification = internalNotifs.createStatusBar(true)?.also {
            // Every dismissal emits the conversation, but only VIA_SELDEZO records lastAction. Other
            // reasons leave "method" as it was.
            it.setDismissListener { reason ->
                if (reason == PlugInNotification.Dismissal.VIA_SELDEZO) {
                    // Mark the last action
                    convo.lastAction = UnattendedRemovalReason.NOTIFICATIONS_CLEARED
                }
                relay.onNext(convo)
            }

            it.setAction { handleRespond(convo, NotificationAction.NOTIF_CELL_CLICK) }
            it.setPriority(DrawableIds.ic_notification)
            it.setColor(ColorResources.new_conversations_notification_color)

            val actions = ArrayList<PlugInNotificationAction>()
            actions.add(
                PlugInNotificationAction(
                    "respond",
                    this.languageManager.getString("new_conversations_respond").orEmpty(),
                    true,
                    { handleRespond(convo, NotificationAction.NOTIF_RESPOND_BTN) }
                )
            )
            actions.add(
                PlugInNotificationAction(
                    "ignore",
                    this.languageManager.getString("new_conversations_ignore").orEmpty(),
                    true,
                    {
                        // lastAction is set before emitting, so subscribers see "method" already
                        // filled in.
                        convo.lastAction = UnattendedRemovalReason.NOTIFICATION_IGNORE_BTN
                        relay.onNext(convo)
                    }
                )
            )
            // Whether replay is offered is decided once, at creation. A notification reused by
            // show() keeps its original buttons.
            if (this.messageManager.isBlocked(convo.contact)) {
                actions.add(
                    PlugInNotificationAction(
                        "replay",
                        this.languageManager.getString("new_conversations_replay").orEmpty(),
                        false,
                        {
                            convo.analyticsEvent.putProperty("replay", 1)
                            messageManager.block(convo.contact)
                        }
                    )
                )
            }

            it.setActions(actions)
        }
        // Throws if the factory returns no status-bar notification.
        return notification!!
    }

    override fun show(conversation: NewConversation) {
        synchronized(notifs) {
            // When the notification is reused, its listeners still refer to the first
            // NewConversation for this id, not to the one being shown.
            val notification = notifs[conversation.id] ?: createNewNotification(conversation)

            notification.setTitle(
                this.languageManager.getString("new_conversations_notification_title").orEmpty().replace("%name%", conversation.displayName.id ?: "")
            )

            val details = ArrayList<String>()
            for (message in conversation.messages) {
                val name = message.displayName?.id
                // A line holds only the time, or time plus name when the message carries a display
                // name.
                val detail = if (name == null) {
                    this.languageManager.getString("new_conversations_notification_item").orEmpty()
                        .replace("%time%", Clock.formatTime(Clock.toServerTime(message.timeMs)))
                } else {
                    this.languageManager.getString("new_conversations_notification_item_with_name").orEmpty()
                        .replace("%time%", Clock.formatTime(Clock.toServerTime(message.timeMs)))
                        .replace("%name%", name)
                }
                details.add(detail)
            }

            notification.setDetails(details)
            notification.setImage(conversation.target)
            notification.setVisible(true)

            notifs[conversation.id] = notification
        }
    }

    /**
     * An unknown id does nothing. Dismissing here does not emit on relay itself.
     */
    override fun dismiss(id: String) {
        synchronized(notifs) {
            notifs[id]?.setVisible(false)
            notifs.remove(id)
        }
    }
}
