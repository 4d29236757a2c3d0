/*
 * Declares the contract for overlays: registering with a context, showing or hiding them for an
 * activity, refreshing, and checking whether they are enabled for a contact.
 */
package com.seldezo.ui.overlay

import android.app.Activity
import android.content.Context
import app.roster.Contact

interface OverlayController {
    val isEnabled: Boolean
    val isActive: Boolean

    fun register(context: Context?)
    fun unregister(context: Context)
    fun show(activity: Activity?, contact: Contact?)
    fun hide(activity: Activity)
    fun onActivityResumed(activity: Activity?)
    fun refresh()

    fun isEnabledFor(contact: Contact?): Boolean
}
