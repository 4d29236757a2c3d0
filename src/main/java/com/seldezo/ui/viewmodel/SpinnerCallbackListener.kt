package com.seldezo.ui.viewmodel

import android.view.View
import android.widget.AdapterView

/**
 * Spinner selection callback listener
 */
class SpinnerCallbackListener(private val callback: (Int) -> Unit)
    : AdapterView.OnItemSelectedListener {
    // Passes the selected position to the callback
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // The position is zero-based, and clearing the selection triggers no callback.
        callback.invoke(position)
    }

    override fun onNothingSelected(parent: AdapterView<*>) {}
}
