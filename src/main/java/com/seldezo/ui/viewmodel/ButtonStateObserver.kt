/*
 * Reacts to a disabled flag by enabling or disabling a compound button, then rebuilds its text
 * from the title, subtitle and enabled data through the activity's formatter.
 */
package com.seldezo.ui.viewmodel

import android.widget.CompoundButton
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

// Enabled state
class ButtonStateObserver(
    private val button: CompoundButton,
    private val checkedData: LiveData<Boolean>?,
    private val textData: LiveData<String>?,
    private val activity: AdvancedViewModelActivity,
    private val subtitleData: LiveData<String>?,
    private val enabledData: LiveData<Boolean>)
    : Observer<Boolean?> {
    override fun onChanged(disabled: Boolean?) {
        // A null disabled value keeps the button off, but missing checked data does not.
        val state = disabled == false && checkedData?.value != false
        button.isEnabled = state
        textData?.run {
            button.text = AdvancedViewModelActivity.formatText(activity, button, value, subtitleData?.value, enabledData.value)
        }
    }
}
