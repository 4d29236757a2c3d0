/*
 * Passes each flag change, with the item's delete text and the item itself, to
 * CustomSoundHolder.applyMenu.
 */
package com.seldezo.ui.settings.notifications

import androidx.lifecycle.Observer

class FlagObserver(private val owner: CustomSoundHolder, private val itemModel: FileItemViewModel) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        CustomSoundHolder.applyMenu(owner, value, itemModel.deleteText, itemModel)
    }
}
