/*
 * Forwards a spinner's selected position straight to the owning choice view model; clearing the
 * selection does nothing.
 */
package com.seldezo.ui.settings.notifications

import android.view.View
import android.widget.AdapterView

class SpinnerItemSelectedListener(private val owner: ChoiceSettingViewModel<*>) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        owner.selectOption(position)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
