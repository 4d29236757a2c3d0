/*
 * Describes a pluggable add-on: a typed source of display text, active and available state, and an
 * optional launch intent, which also receives item actions and notifies listeners.
 */
package com.seldezo.ui.addons

import android.content.Intent
import com.seldezo.ui.ItemActions

interface AddOn : ItemActions {
    val type: AddOnType

    val isAvailable: Boolean

    val isActive: Boolean

    val title: String

    val buttonText: String

    val subtitle: String

    fun update()

    fun createIntent(): Intent?

    fun addListener(listener: AddOnListener)

    fun removeListener(listener: AddOnListener)
}
