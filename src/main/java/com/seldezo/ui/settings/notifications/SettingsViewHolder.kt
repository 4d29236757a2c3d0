/*
 * Base for settings list rows that track which item is bound. setItem calls unbind on the previous
 * item before calling bind with the new one, so subclasses can detach observers in a fixed order.
 * Subclasses can also show or hide an optional divider view.
 */
package com.seldezo.ui.settings.notifications

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lanrinex.pocid.R

abstract class SettingsViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private var boundItem: T? = null
    protected val item: T?
        get() = boundItem

    /**
     * Accepts Any? and casts it to T. The previous item is unbound first, and bind is then called
     * even when the new item is null.
     */
    fun setItem(item: Any?) {
        boundItem?.let {
            unbind(it)
        }
        boundItem = item as? T
        bind(item as T)
    }

    abstract fun unbind(item: T)

    abstract fun bind(item: T?)

    /**
     * Does nothing if the layout has no divider. Otherwise it writes visibility only when the
     * value changes, using GONE to hide and VISIBLE to show.
     */
    protected fun setDividerVisible(visible: Boolean) {
        val dividerView: View? = itemView.findViewById(R.id.divider)
        dividerView?.let {
            val invert = !visible
            if ( it.visibility != View.GONE && invert) {
                it.visibility = View.GONE
            } else if (it.visibility != View.VISIBLE && !invert){
                it.visibility = View.VISIBLE
            }
        }
    }
}
