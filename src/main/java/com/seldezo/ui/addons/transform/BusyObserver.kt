/*
 * Mirrors busy changes onto the activity's home-as-up setting; a null value throws.
 */
package com.seldezo.ui.addons.transform

import androidx.lifecycle.Observer

internal class BusyObserver(private val activity: TransformActivity): Observer<Boolean?> {
    override fun onChanged(b: Boolean?) {
        activity.setHomeAsUp(b!!)
    }
}
