/*
 * Writes a spinner's selected position into integer live data on each selection.
 */
package com.seldezo.ui.viewmodel

import android.view.View
import android.widget.AdapterView
import androidx.lifecycle.MutableLiveData

/**
 * Spinner selection property update listener
 */
class SpinnerSelectionListener(private val selection: MutableLiveData<Int>)
    : AdapterView.OnItemSelectedListener {
    // Data update
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // Setting value needs the main thread, which is where Android delivers this callback.
        selection.value = position
    }

    override fun onNothingSelected(parent: AdapterView<*>) {}
}
