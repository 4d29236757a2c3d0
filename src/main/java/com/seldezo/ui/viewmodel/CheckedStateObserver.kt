/*
 * Pushes observed checked values onto a compound button and reinstalls a CheckedChangeListener so
 * user toggles flow back to the same data.
 */
package com.seldezo.ui.viewmodel

import android.widget.CompoundButton
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * Checked state observer
 */
class CheckedStateObserver(
    private val button: CompoundButton,
    private val lockData: LiveData<Boolean>?,
    private val checkedData: MutableLiveData<Boolean>,
    private val onChange: ((Boolean) -> Unit)?) : Observer<Boolean> {
    override fun onChanged(checked: Boolean) {
        // Detaching first stops the programmatic change from echoing back into checkedData and
        // onChange.
        button.setOnCheckedChangeListener(null)
        button.isChecked = checked
        button.setOnCheckedChangeListener(
            CheckedChangeListener(lockData, checkedData, onChange))
    }
}
