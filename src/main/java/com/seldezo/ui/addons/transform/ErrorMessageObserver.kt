/*
 * Shows each error message as a toast; when consume() returns null, nothing is shown.
 */
package com.seldezo.ui.addons.transform

import androidx.lifecycle.Observer
import com.seldezo.ui.viewmodel.ConsumableValue

internal class ErrorMessageObserver(private val activity: TransformActivity): Observer<ConsumableValue<String>?> {
    override fun onChanged(e: ConsumableValue<String>?) {
        val error = e!!.consume()
        if (error != null) {
            activity.showToast(error)
        }
    }
}
