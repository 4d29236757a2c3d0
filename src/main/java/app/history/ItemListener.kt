/*
 * Callback that receives one MessageItem at a time through onItem.
 */
package app.history

interface ItemListener {
    fun onItem(item: MessageItem)
}
