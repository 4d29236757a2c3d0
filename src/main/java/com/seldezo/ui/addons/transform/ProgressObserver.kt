/*
 * Shows the page whose index is posted; a null index throws.
 */
package com.seldezo.ui.addons.transform

import androidx.lifecycle.Observer

internal class ProgressObserver(private val activity: TransformActivity): Observer<Int?> {
    override fun onChanged(p: Int?) {
        TransformActivity.showPage(activity, p!!)
    }
}
