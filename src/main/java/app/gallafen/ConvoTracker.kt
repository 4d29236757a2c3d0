package app.gallafen

import io.reactivex.rxjava3.core.Observable
import app.contacts.avatar.ContactImageListener
import app.lifecycle.ForegroundListener
import chat.messages.Message
import com.seldezo.core.EventListener

/**
 * Объект, собирающий входящие сообщения.
 */
interface ConvoTracker : ContactImageListener, ForegroundListener, EventListener {

    /**
     * ConvoNotifPolicy treats false as "no alert" for the message.
     */
    fun acceptMessage(message: Message): Boolean
    fun setContact(toContactId: String)
    fun setContactById(contactId: String)
    fun isContact(contactId: String): Boolean
    fun clear()
    fun end()
    /**
     * Above zero, the plugin reports itself active.
     */
    val unreadCount: Int
    val activeCount: Int

    /**
     * GallaFenPlugin forwards countChanges to its state relay and countStream to its badge relay.
     */
    val countChanges: Observable<Int>
    val countStream: Observable<Int>
}
