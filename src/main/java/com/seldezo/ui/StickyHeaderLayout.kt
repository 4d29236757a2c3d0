package com.seldezo.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.AbsListView
import android.widget.FrameLayout

/**
 * Frame over a list that shows a floating header for the section of the first visible row. The
 * header fades in while the list scrolls and fades out a while after scrolling stops.
 */
class StickyHeaderLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), AbsListView.OnScrollListener {

    enum class HeaderState { HIDDEN, SHOWING, SHOWN, HIDING }

    /**
     * Maps a list position to its section; rows of one section answer equal values.
     */
    interface HeaderIdentifier {
        fun getIdentifier(position: Int): Any?
    }

    /**
     * Makes and fills the header view of a section.
     */
    interface HeaderViewHolder<T> {
        fun createView(view: View?, parent: ViewGroup?): View?
        fun bindView(view: View?, item: T?)
    }

    var state = HeaderState.HIDDEN
    var headerView: View? = null
    var pendingAnimation: Animation? = null
    var identifier: HeaderIdentifier? = null
    private var viewHolder: HeaderViewHolder<Any?>? = null
    private var section: Any? = null
    private val hideTask = StickyHeaderRefreshTask(this)

    @Suppress("UNCHECKED_CAST")
    fun setHeaderViewHolder(holder: HeaderViewHolder<*>?) {
        viewHolder = holder as HeaderViewHolder<Any?>?
        removeHeader()
    }

    /**
     * Follows the list's scrolling from now on.
     */
    fun attach(listView: AbsListView) {
        listView.setOnScrollListener(this)
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
        removeCallbacks(hideTask)
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            postDelayed(hideTask, HIDE_DELAY_MS)
        } else {
            animateIn()
        }
    }

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        if (visibleItemCount < 1) {
            return
        }
        val position = firstVisibleItem - ((view as? android.widget.ListView)?.headerViewsCount ?: 0)
        update(if (position >= 0) identifier?.getIdentifier(position) else null)
    }

    private fun update(newSection: Any?) {
        if (newSection == section) {
            return
        }
        section = newSection
        val holder = viewHolder
        if (newSection == null || holder == null) {
            headerView?.visibility = View.INVISIBLE
            return
        }
        val old = headerView
        val view = holder.createView(old, this) ?: return
        holder.bindView(view, newSection)
        if (view !== old) {
            if (old != null) {
                removeView(old)
            }
            val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            addView(view, params)
            headerView = view
            view.visibility = if (state == HeaderState.HIDDEN) View.INVISIBLE else View.VISIBLE
        }
        if (state != HeaderState.HIDDEN) {
            view.visibility = View.VISIBLE
        }
    }

    private fun removeHeader() {
        headerView?.let { removeView(it) }
        headerView = null
        section = null
        state = HeaderState.HIDDEN
    }

    fun animateIn() {
        val view = headerView ?: return
        if (state == HeaderState.SHOWN || state == HeaderState.SHOWING) {
            return
        }
        val animation = AlphaAnimation(0f, 1f)
        animation.duration = FADE_MS
        animation.setAnimationListener(StickyHeaderShowListener(this))
        view.visibility = if (section != null) View.VISIBLE else View.INVISIBLE
        if (state == HeaderState.HIDING) {
            // Played once the fade out ends.
            pendingAnimation = animation
            return
        }
        state = HeaderState.SHOWING
        view.startAnimation(animation)
    }

    fun animateOut() {
        val view = headerView ?: return
        if (state == HeaderState.HIDDEN || state == HeaderState.HIDING) {
            return
        }
        pendingAnimation = null
        val animation = AlphaAnimation(1f, 0f)
        animation.duration = FADE_MS
        animation.fillAfter = true
        animation.setAnimationListener(StickyHeaderHideListener(this))
        state = HeaderState.HIDING
        view.startAnimation(animation)
    }

    private companion object {
        const val FADE_MS = 200L
        const val HIDE_DELAY_MS = 1500L
    }
}
