/*
 * Callbacks an environment uses to report foreground and background transitions.
 */
package com.seldezo.ui.viewmodel

interface EnvironmentListener {
    fun onForeground()
    fun onBackground()
}
