/*
 * On a click, calls selectSound on the bound sound item; a null item is ignored.
 */
package com.seldezo.ui.settings.notifications

import android.view.View

class ResetClickListener(private val item: SoundItemViewModel?) : View.OnClickListener {

    override fun onClick(v: View) {
        item?.selectSound()
    }
}
