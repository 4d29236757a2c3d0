/*
 * Applies an observed Boolean to a view's visibility or enabled state, chosen by mode.
 */
package com.seldezo.ui.viewmodel

import android.view.View
import androidx.lifecycle.Observer

// Visibility and enabled state update implementation
class ViewStateObserver(
    private val mode: Int, private val target: View) : Observer<Boolean> {
    override fun onChanged(state: Boolean) {
        when(mode) {
            // Mode 0 maps false to GONE, and mode 1 sets enabled, the reverse of
            // TextViewStateObserver's numbering.
            0 -> target.visibility = if (state) View.VISIBLE else View.GONE
            1 -> target.isEnabled = state
            else -> throw NullPointerException()
        }
    }
}
