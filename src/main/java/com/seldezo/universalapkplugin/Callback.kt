package com.seldezo.universalapkplugin

import com.seldezo.core.Session

/**
 * Runs a migration step as a scheduler action.
 */
internal class Callback(private val action: () -> Unit) : Session.Action {
    override fun run() {
        action()
    }
}
