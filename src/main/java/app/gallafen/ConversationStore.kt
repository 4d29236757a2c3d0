package app.gallafen

import g.a.a.b.y

/**
 * Класс, способный отобразить NewConversation.
 */
interface ConversationStore {
    /**
     * In ConversationNotifier this emits a conversation when its notification is dismissed or
     * ignored.
     */
    val stream: y<NewConversation>
    fun show(conversation: NewConversation)
    fun dismiss(id: String)
}
