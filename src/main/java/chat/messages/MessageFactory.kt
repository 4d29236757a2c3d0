package chat.messages

import contact.ChannelUser
import contact.Contact
import org.json.JSONObject

interface MessageFactory<T> where T : Message {
    /**
     * contact and author may be null; fromSupernode is passed straight to the implementation.
     * Null when the JSON holds no message the factory can parse.
     */
    fun create(json: JSONObject, contact: Contact?, author: ChannelUser?, fromSupernode: Boolean): T?
}
