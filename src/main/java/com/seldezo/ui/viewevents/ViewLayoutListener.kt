/*
 * Receives the view with its new left, top, right and bottom edges after layout.
 */
package com.seldezo.ui.viewevents

import android.view.View

interface ViewLayoutListener {
    fun onLayout(view: View, left: Int, top: Int, right: Int, bottom: Int)
}
