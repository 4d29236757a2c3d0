/*
 * Sets the activity title from the model's current title value and ignores the posted string.
 */
package com.seldezo.ui.addons.transform

import androidx.lifecycle.Observer

internal class TitleObserver(private val activity: TransformActivity): Observer<String?> {
    override fun onChanged(s: String?) {
        val model = TransformActivity.getModel(activity)
        activity.setTitle(model.title.value)
    }
}
