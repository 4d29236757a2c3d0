/*
 * Receives the view with its new width and height when its size changes.
 */
package com.seldezo.ui.viewevents

import android.view.View

interface ViewSizeListener {
    fun onSizeChanged(view: View, w: Int, h: Int)
}
