/*
 * Callback given a view, an id and the view's new left, top, right and bottom edges.
 */
package com.seldezo.ui

import android.view.View

interface BoundsChangeListener {
    fun onBoundsChanged(view: View, id: Int, l: Int, t: Int, r: Int, b: Int)
}
