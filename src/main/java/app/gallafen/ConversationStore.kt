package app.gallafen

import io.reactivex.rxjava3.core.Observable

/**
 * Класс, способный отобразить NewConversation.
 */
interface ConversationStore {
    /**
     * In ConversationNotifier this emits a conversation when its notification is dismissed or
     * ignored.
     */
    val stream: Observable<NewConversation>
    fun show(conversation: NewConversation)
    fun dismiss(id: String)
}
