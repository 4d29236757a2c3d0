/*
 * Runnable that passes the item set through setItem to execute, or null if none was set.
 */
package app.history

abstract class ItemTask : Runnable {
    private var item: MessageItem? = null

    fun setItem(item: MessageItem?) {
        this.item = item
    }

    override fun run() {
        execute(item)
    }

    abstract fun execute(item: MessageItem?)
}
