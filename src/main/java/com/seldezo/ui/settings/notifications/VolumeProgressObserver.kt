/*
 * Moves the seek bar to each progress value; a null value fails the Int cast.
 */
package com.seldezo.ui.settings.notifications

import androidx.lifecycle.Observer

internal class VolumeProgressObserver(
    val holder: VolumeItemHolder
) : Observer<Any?> {

    override fun onChanged(changed: Any?) {
        holder.seekBar.progress = changed as Int
    }
}
