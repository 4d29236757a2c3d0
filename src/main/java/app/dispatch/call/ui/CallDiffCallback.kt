/*
 * Tells DiffUtil how two call-queue snapshots differ: rows match by call id, and matched rows are
 * unchanged when their calls compare equal.
 */
package app.dispatch.call.ui

import androidx.recyclerview.widget.DiffUtil

/**
 * Compares two lists of call items by call id and by call.
 */
class CallDiffCallback(
    private val oldList: List<CallQueueItem>,
    private val newList: List<CallQueueItem>
) : DiffUtil.Callback() {
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Out-of-range positions give null ids, and two nulls count as the same item.
        val oldId = oldList.getOrNull(oldItemPosition)?.call?.id
        val newId = newList.getOrNull(newItemPosition)?.call?.id
        return oldId == newId
    }

    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldCall = oldList.getOrNull(oldItemPosition)?.call
        val newCall = newList.getOrNull(newItemPosition)?.call
        return oldCall == newCall
    }

}
