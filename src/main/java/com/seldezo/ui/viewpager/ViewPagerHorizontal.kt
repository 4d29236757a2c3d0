/*
 * A ViewPager that passes null up when restoring instance state, so a recreated pager does not
 * return to its previously saved page and starts from its default state.
 */
package com.seldezo.ui.viewpager

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

class ViewPagerHorizontal: ViewPager {
    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int): super(context, attrs)

    override fun onRestoreInstanceState(state: Parcelable) {
        // Discards the saved pager state
        super.onRestoreInstanceState(null);
    }
}
