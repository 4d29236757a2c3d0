/*
 * A callback with no arguments, registered through MessageSession.setListener.
 */
package chat.messages

interface MessageListener {
    fun onEvent()
}
