/*
 * Shows one clickable tab per page of its parent ViewPager and keeps the current page's tab
 * checked. When it is attached, it registers a single observer with the pager and the adapter.
 * Adapter, page-change and data-set events then rebuild the tabs, update their checked state or
 * pass the position to onPageChanged for subclasses. The tabs live in a
 * ViewPagerTitleStripInnerLayout, which is always child 0, and are built by the PageViewProvider
 * set through setTabCreateListener. Detaching unregisters everything and drops the provider.
 */
package com.seldezo.ui.viewpager

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import java.lang.ref.WeakReference

/**
 * The annotation marks the strip as a pager decoration, so ViewPager lays it out beside the pages
 * rather than treating it as one of them.
 */
@ViewPager.DecorView
open class ViewPagerTitleStrip: LinearLayout {

    constructor(context: Context) : super(context) {
        readAttributes(context, null, 0)
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(context, attrs, 0)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        readAttributes(context, attrs, defStyle)
    }

    interface TabSizeListener {
        fun onTabSizeChanged()
    }
    interface PageViewProvider {
        fun getTabView(position: Int): View
    }



    /**
     * One object serves as the data-set, page-change and adapter-change listener, so the same
     * instance has to be passed to every register and unregister call.
     */
    private val pagerObserver = PagerObserver()
    /**
     * Keeps the adapter the observer is registered on, so that adapter can be unregistered on a
     * later attach without the strip holding it strongly.
     */
    private var adapterRef: WeakReference<PagerAdapter>? = null
    private var tabFactory: PageViewProvider? = null

    private var pager: ViewPager? = null
    private var checkedId = -1
    /**
     * Set to -1 when the adapter changes, and onChanged reports any negative value as an offset of
     * 0.
     */
    private var pageOffset = 0f

    /**
     * force is true for data-set changes and false for scroll callbacks.
     */
    protected open fun onPageChanged(position: Int, count: Int, offset: Float, force: Boolean) {

    }

    private fun readAttributes(context: Context, attrs: AttributeSet?, defStyle: Int) {

        // Int.MAX_VALUE is never smaller than a measure size, so without the attribute the inner
        // layout's width is not capped.
        var maxWidth = Int.MAX_VALUE

        if (attrs != null) {

            val a = context.obtainStyledAttributes(attrs, ATTRS, defStyle, 0)
            maxWidth = a.getDimensionPixelSize(0, Int.MAX_VALUE)
            a.recycle()
        }

        orientation = HORIZONTAL
        setHorizontalGravity(Gravity.CENTER_HORIZONTAL)

        val innerLayout = ViewPagerTitleStripInnerLayout(context)
        innerLayout.setMaxWidth(maxWidth)
        // The call goes to super because this class's addView override ignores every child, and
        // this keeps the inner layout as child 0.
        super.addView(innerLayout, 0, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Every addView overload, including children inflated from XML, ends up here and is dropped,
     * so tabs can only come from the provider.
     */
    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {}

    /**
     * Moves the observer from the old adapter to the new one. The tabs are rebuilt only once a
     * pager is known.
     */
    private fun setAdapter(oldAdapter: PagerAdapter?, newAdapter: PagerAdapter?) {
        if (oldAdapter != null) {
            oldAdapter.unregisterDataSetObserver(pagerObserver)
            adapterRef = null
        }
        if (newAdapter != null) {
            newAdapter.registerDataSetObserver(pagerObserver)
            adapterRef = WeakReference(newAdapter)
        }
        if (pager != null) {
            pageOffset = -1f
            rebuildTabs()
            requestLayout()
        }
    }

    @Suppress("NAME_SHADOWING")
    private fun rebuildTabs() {
        
        // The old tabs are cleared before the pager and provider checks, so a null provider or an
        // empty adapter leaves no tabs behind.
        val layout = getChildAt(0) as ViewPagerTitleStripInnerLayout? ?: return
        layout.removeAllViews()
        val pager = this.pager?: return
        if (tabFactory == null) {
            return
        }
        val adapter = pager.adapter
        val count = adapter?.count?: 0
        if (count < 1) {
            return
        }
        // For example, with 3 pages and current item 1, only tab 1 starts checked, and clicking
        // tab 2 scrolls smoothly to page 2.
        for (index in 0 until count) {

            var view = tabFactory!!.getTabView(index)
            if (view is Checkable) {
                view.isChecked = index == pager.currentItem
            }

            layout.addTab(view)
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    this@ViewPagerTitleStrip.pager?.setCurrentItem(index, true)
                }
            })
        }
    }

    /**
     * Only the Checkable tabs whose checked state differs from whether they are the current page
     * are toggled, so tabs that are already correct are left alone.
     */
    private fun updateCheckedState(titleStrip: ViewPagerTitleStrip) {

        val pager = titleStrip.pager
        if (pager == null) {
            return
        }

        val container = titleStrip.getChildAt(0) as ViewPagerTitleStripInnerLayout? ?: return
        val count = container.childCount
        if (count < 1) {
            return
        }
        for (index in 0 until count) {
            val child = container.getChildAt(index)
            if (child is Checkable) {
                val selected = index == pager.currentItem
                val checked = child.isChecked
                if (selected != checked) {
                    child.toggle()
                }
            }
        }
    }

    fun getCheckedId(): Int {
        return checkedId
    }

    /**
     * The strip hooks up only when its direct parent is a ViewPager. The adapter from the previous
     * attach, if still alive, is passed as the old one so its observer gets removed.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val parent = parent
        if (parent is ViewPager) {
            val newPager = parent
            val newAdapter = newPager.adapter
            newPager.addOnPageChangeListener(pagerObserver)
            newPager.addOnAdapterChangeListener(pagerObserver)
            pager = newPager
            setAdapter(adapterRef?.get(), newAdapter)
        }
        (getChildAt(0) as? ViewPagerTitleStripInnerLayout)?.setTabSizeChangedListener(null)
    }

    /**
     * The tab provider is dropped here, so after reattaching, setTabCreateListener has to be
     * called again before any tabs appear.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (pager != null) {
            setAdapter(pager!!.adapter, null)
            pager?.removeOnPageChangeListener(pagerObserver)
            pager?.removeOnAdapterChangeListener(pagerObserver)
            pager = null
        }
        (getChildAt(0) as ViewPagerTitleStripInnerLayout?)?.removeAllViews()
        setTabCreateListener(null)
    }

    /**
     * Looks at the direct children of this strip, not at the tabs in the inner layout. checkedId
     * is stored either way.
     */
    fun setCheckedId(value: Int) {
        val box = this
        val count = box.childCount
        if (count > 0) {
            for (index in 0 until count) {
                val child = box.getChildAt(index)
                if (child is Checkable) {
                    child.isChecked = child.id == value
                }
            }
        }
        checkedId = value
    }

    /**
     * Only Checkable direct children of the strip get the new focusable value.
     */
    override fun setFocusable(focusable: Boolean) {
        super.setFocusable(focusable)
        val box = this
        val count = box.childCount
        if (count > 0) {
            for (index in 0 until count) {
                val child = box.getChildAt(index)
                if (child is Checkable) {
                    child.isFocusable = focusable
                }
            }
        }
    }

    /**
     * Rebuilds at once, and passing null clears the existing tabs.
     */
    fun setTabCreateListener(value: PageViewProvider?) {
        tabFactory = value
        rebuildTabs()
    }

    companion object {
        private val ATTRS = intArrayOf(android.R.attr.maxWidth)
    }

    private inner class PagerObserver: DataSetObserver(), ViewPager.OnPageChangeListener, ViewPager.OnAdapterChangeListener {

        /**
         * Data-set changes report the current item and page count with force set.
         */
        override fun onChanged() {
            val position = pager?.currentItem ?: 0
            val count = pager?.adapter?.count ?: 0
            val offset = if (pageOffset >= 0) pageOffset else 0f
            onPageChanged(position, count, offset, true)
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            val count = pager?.adapter?.count ?: 0
            onPageChanged(position, count, positionOffset, false)
        }

        /**
         * Selection changes update only the checked state; the tabs are not rebuilt.
         */
        override fun onPageSelected(position: Int) {
            updateCheckedState(this@ViewPagerTitleStrip)
        }

        override fun onPageScrollStateChanged(state: Int) {

        }

        override fun onAdapterChanged(viewPager: ViewPager, oldAdapter: PagerAdapter?, newAdapter: PagerAdapter?) {
            setAdapter(oldAdapter, newAdapter)
        }
    }
}
