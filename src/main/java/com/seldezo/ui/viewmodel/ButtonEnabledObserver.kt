/*
 * Drives a compound button's enabled state from an observed Boolean and an optional checked flag.
 */
package com.seldezo.ui.viewmodel

import android.widget.CompoundButton
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

// Enabled state observer
class ButtonEnabledObserver(
    private val button: CompoundButton,
    private val checkedData: LiveData<Boolean>?) : Observer<Boolean?> {
    override fun onChanged(value: Boolean?) {
        // Example: value true with checked data null gives enabled, while checked true disables.
        val state = value == true && checkedData?.value != true
        button.isEnabled = state
    }
}
