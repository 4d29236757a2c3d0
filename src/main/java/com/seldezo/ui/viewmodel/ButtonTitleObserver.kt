/*
 * Rebuilds a compound button's text whenever the observed subtitle changes, pairing it with the
 * current title and enabled values.
 */
package com.seldezo.ui.viewmodel

import android.widget.CompoundButton
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

// Text button
class ButtonTitleObserver(
    private val button: CompoundButton,
    private val activity: AdvancedViewModelActivity,
    private val titleData: LiveData<String>,
    private val enabledData: LiveData<Boolean>?) : Observer<String?> {
    override fun onChanged(subtitle: String?) {
        // titleData.value is null until that data is first set.
        button.text = AdvancedViewModelActivity.formatText(activity, button, titleData.value, subtitle, enabledData?.value)
    }
}
