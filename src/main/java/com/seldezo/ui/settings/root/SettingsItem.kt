/*
 * Holds one settings row's texts and highlight flag, and starts its stored Intent from a given
 * Context.
 */
package com.seldezo.ui.settings.root

import android.content.Context
import android.content.Intent

class SettingsItem(
    val title: String,
    val description: String,
    private val intent: Intent,
    val isHighlighted: Boolean
) {

    fun launch(context: Context) {
        context.startActivity(this.intent)
    }
}
