/*
 * Copies a compound button's checked changes into live data unless a lock flag is true, and always
 * forwards them to an optional callback.
 */
package com.seldezo.ui.viewmodel

import android.widget.CompoundButton
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Checkable property update listener
 */
class CheckedChangeListener(
    private val lockData: LiveData<Boolean>?,
    private val checkedData: MutableLiveData<Boolean>,
    private val onChange: ((Boolean) -> Unit)?)
    : CompoundButton.OnCheckedChangeListener {
    // Data update
    override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
        // Missing or unset lock data lets the write through.
        if (lockData == null || lockData.value != true) {
            checkedData.value = checked
        }
        onChange?.invoke(checked)
    }
}
