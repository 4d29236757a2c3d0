/*
 * Forwards each value a bound item emits to its sound row as that row's checked state.
 */
package com.seldezo.ui.settings.notifications

import androidx.lifecycle.Observer

class CheckedObserver(private val holder: SoundViewHolder) : Observer<Any?> {

    override fun onChanged(t: Any?) {
        holder.applyChecked(t as Boolean?)
    }
}
