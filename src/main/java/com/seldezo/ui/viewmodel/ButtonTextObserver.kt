/*
 * Rebuilds a compound button's text on each title change, reading the other live data's current
 * values.
 */
package com.seldezo.ui.viewmodel

import android.widget.CompoundButton
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

// Text button
class ButtonTextObserver(
    private val button: CompoundButton,
    private val context: AdvancedViewModelActivity,
    private val textData: LiveData<String>?,
    private val enabledData: LiveData<Boolean>?) : Observer<String?> {
    override fun onChanged(title: String?) {
        // textData's value goes where ButtonTitleObserver passes its subtitle.
        button.text = AdvancedViewModelActivity.formatText(context, button, title, textData?.value, enabledData?.value)
    }
}
