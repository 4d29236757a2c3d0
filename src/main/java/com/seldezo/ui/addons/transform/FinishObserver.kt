/*
 * Closes the activity on any change, whatever value is posted.
 */
package com.seldezo.ui.addons.transform

import androidx.lifecycle.Observer

internal class FinishObserver(private val activity: TransformActivity): Observer<Boolean?> {
    override fun onChanged(finished: Boolean?) {
        activity.finish()
    }
}
