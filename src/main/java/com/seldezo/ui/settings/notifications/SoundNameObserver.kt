/*
 * Forwards each value a bound item emits to its sound row as that row's title.
 */
package com.seldezo.ui.settings.notifications

import androidx.lifecycle.Observer

class SoundNameObserver(private val holder: SoundViewHolder) : Observer<Any?> {

    override fun onChanged(t: Any?) {
        holder.applyTitle(t as String?)
    }
}
