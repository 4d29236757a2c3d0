/*
 * Receives the view on attach and detach notifications.
 */
package com.seldezo.ui.viewevents

import android.view.View

interface ViewAttachListener {
    fun onAttached(view: View)

    fun onDetached(view: View)
}
