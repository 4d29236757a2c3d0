/*
 * Base screen that lists announcement content and arranges up to two action buttons, leaving the
 * list content and button behavior to subclasses. onCreate sets the layout and calls
 * setupFeatureList. That method reuses or creates a FeatureUpsellAdapter, lets bindAdapter fill
 * it, keeps the list's saved state, sizes the list and the button area, and hands both buttons to
 * layoutButtons. On orientation change the buttons stack vertically in portrait and sit side by
 * side otherwise.
 */
package com.seldezo.ui

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import com.lanrinex.pocid.R
import com.lanrinex.pocid.shared.ViewIds
import com.seldezo.platform.ImageUtils

/** Shows a list of announcement content with up to two action buttons. */
internal abstract class AnnouncementActivity : SeldezoActivity() {

    /**
     * The separator shows only outside portrait and only while the second button is visible, so a
     * single button gets no divider.
     */
    override fun onPortraitChanged() {
        (findViewById<LinearLayout>(ViewIds.actionButtons)).orientation =
            if (isPortrait()) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        (findViewById<View>(ViewIds.separator)).visibility =
            if (!isPortrait() && findViewById<View>(ViewIds.button2).visibility == View.VISIBLE)
                View.VISIBLE
            else
                View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHomeAsUp(false)
        setContentView(R.layout.activity_announcement)
        // Runs after setContentView because setupFeatureList looks up views from that layout.
        setupFeatureList()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return false
    }

    /** Creates and assigns an adapter with a list of new features. */
     fun setupFeatureList() {
        val announcementContentListView = ViewIds.announcementContentListView
        var adapter: FeatureUpsellAdapter?
        val isNew: Boolean
        // When the list already holds a FeatureUpsellAdapter, it is reused, so a second call
        // refreshes the list instead of replacing the adapter.
        if (findViewById<ListViewEx>(announcementContentListView).adapter is FeatureUpsellAdapter) {
            adapter = findViewById<ListViewEx>(announcementContentListView).adapter as FeatureUpsellAdapter
            isNew = false
        } else {
            adapter = FeatureUpsellAdapter()
            isNew = true
        }
        bindAdapter(adapter)

        // The list state is saved before the adapter is attached or notified and restored
        // afterwards, so the scroll position survives a refresh.
        val state = findViewById<ListViewEx>(announcementContentListView).onSaveInstanceState()
        if (isNew) {
            findViewById<ListViewEx>(announcementContentListView).adapter = adapter
        } else {
            adapter.notifyDataSetChanged()
        }
        if (state != null) {
            findViewById<ListViewEx>(announcementContentListView).onRestoreInstanceState(state)
        }
        // On tablets the list width is set to the smaller of the two screen sides, which is always
        // the short side.
        if (ListViews.isTablet()) {
            ListViews.setViewWidth(
                findViewById<ListViewEx>(announcementContentListView),
                Math.min(ImageUtils.getLongScreenSide(this), ImageUtils.getShortScreenSide(this))
            )
        }

        // The button area takes this width on every device, not only on tablets.
        ListViews.setViewWidth(
            findViewById<RoundedFrameLayout>(ViewIds.actionButtonsRoot),
            SeldezoActivity.getProfilePictureInnerSize()
        )

        val button1: View = findViewById(ViewIds.button1)
        val button2: View = findViewById(ViewIds.button2)
        layoutButtons(button1, button2)
    }

    /**
     * Called on every setupFeatureList run with either a new or a reused adapter, before that
     * adapter is attached to the list or notified.
     */
    abstract fun bindAdapter(adapter: FeatureUpsellAdapter)

    /**
     * After the adapter is assigned, add buttons according to the required behavior for this activity.
     */
    abstract fun layoutButtons(
        button1: View,
        button2: View
    )
}
