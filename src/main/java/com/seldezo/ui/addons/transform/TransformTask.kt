/*
 * Holds one get-started row: its text, a checked flag the user toggles, and a selected flag that
 * picks its icon color.
 */
package com.seldezo.ui.addons.transform

import androidx.lifecycle.MutableLiveData

internal class TransformTask(val iconName: String, private val activeColor: Int, private val inactiveColor: Int, val direct: Boolean, selected: Boolean) {
    val title = MutableLiveData<CharSequence>()
    val description = MutableLiveData<CharSequence>()
    val checkedLive = MutableLiveData(false)
    val selectedLive = MutableLiveData(selected)
    /**
     * Computed on each read, so callers must read it again after selectedLive changes.
     */
    val color get() = if (selectedLive.value == true) activeColor else inactiveColor

    fun setChecked(value: Boolean) {
        if (checkedLive.value == value)
            return
        checkedLive.value = value
    }

    fun toggle() {
        // A null value counts as unchecked, so toggling it yields true.
        checkedLive.value = checkedLive.value != true
    }
}
