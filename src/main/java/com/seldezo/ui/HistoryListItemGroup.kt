/*
 * A date separator row in the history list, keyed by timestamp, that builds and fills its view
 * through a nested SectionHeaderAdapter. The adapter reuses or inflates the section_round layout.
 * It then binds the timestamp as a formatted date, prefixed with a localized today or yesterday
 * label when the date falls on the current or the previous day. Two groups count as the same item
 * when their timestamps match, while equality and hash code also include the enabled flag.
 */
package com.seldezo.ui

import android.annotation.SuppressLint
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.device.Clock
import com.lanrinex.pocid.R
import com.seldezo.platform.App

class HistoryListItemGroup(val timestamp: Long, private val enabled: Boolean) : HistoryListItem() {
    override fun isEnabled(): Boolean = enabled

    override fun getViewType(): Int = 0

    @SuppressLint("InflateParams")
    override fun createView(view: View?, parent: ViewGroup?): View? {
        val v = header.createView(view, parent)
        header.bindView(v, this)
        return v
    }

    override fun isSameItem(other: HistoryListItem): Boolean {
        return other is HistoryListItemGroup && timestamp == other.timestamp
    }

    override fun toString(): String {
        return StringBuilder("HistoryListItemGroup(timestamp=")
            .append(timestamp)
            .append(", focusable=")
            .append(enabled)
            .append(')')
            .toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is HistoryListItemGroup) {
            return false
        }
        if (timestamp != other.timestamp) {
            return false
        }
        return enabled == other.enabled
    }

    override fun hashCode(): Int {
        val result = timestamp.hashCode()
        return 31 * result + if (enabled) 1 else 0
    }

    private val header = SectionHeaderAdapter()

    class SectionHeaderAdapter(
        @Suppress("PrivatePropertyName") private val ELEVATION: Float = 0f
    ) : StickyHeaderLayout.HeaderViewHolder<HistoryListItemGroup> {

        override fun createView(view: View?, parent: ViewGroup?): View? {
            val context = parent?.context ?: view?.context
            var res: View? = view
            // A passed-in view is reused as is, and a new one is inflated only when none is given
            // and a context can be found, so with neither the result is null.
            if (res == null && context != null) {
                res = LayoutInflater.from(context).inflate(R.layout.section_round, null)
                // View elevation exists only from API 21, so older devices skip it.
                if (Build.VERSION.SDK_INT >= 21) {
                    res?.findViewById<TextView>(R.id.separator_text)?.elevation = ELEVATION
                }
            }

            return res
        }

        override fun bindView(view: View?, item: HistoryListItemGroup?) {
            val ts = item?.timestamp
            // formattedDate stays null when there is no item, and that later hides the separator
            // text.
            var formattedDate: CharSequence? = ts?.let { Clock.formatDate(Clock.toServerTime(it)) }
            if (ts != null) {
                // Compare whole local days (86400000 ms) to label yesterday and today. Server time
                // already carries the zone offset; the separator's time gets it from toServerTime.
                val nowDay = Clock.getServerTime() / 86400000L
                val tsDay = Clock.toServerTime(ts) / 86400000L
                // Example: a current day index of 19001 and an item day of 19000 give the
                // yesterday prefix, 19001 for both gives today, and any other gap keeps the bare
                // date.
                if (nowDay == tsDay + 1L) {
                    formattedDate = App.getNetworkFactory().getString("yesterday") + ", " + formattedDate
                }
                else if (nowDay == tsDay) {
                    formattedDate = App.getNetworkFactory().getString("today") + ", " + formattedDate
                }
            }
            val text = view?.findViewById<TextView>(R.id.separator_text)
            text?.setText(formattedDate)
            // Re-applies the item's stored mode to the freshly bound view without forcing.
            item?.setMode(item.mode, view, false)
            // INVISIBLE rather than GONE keeps the separator's space in the layout when there is
            // no date.
            if (formattedDate.isNullOrEmpty()) {
                text?.visibility = View.INVISIBLE
            }
            else {
                text?.visibility = View.VISIBLE
            }
        }
    }

}
