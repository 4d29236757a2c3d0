/*
 * Receives the view when its visibility changes; the new state is read from the view.
 */
package com.seldezo.ui.viewevents

import android.view.View

interface ViewVisibilityListener  {
    fun onVisibilityChanged(view: View)
}
