package com.seldezo.ui.overlay

import android.graphics.Point
import android.graphics.Rect
import android.view.View
import android.view.WindowManager

/** Puts the size of the window manager's display, in pixels, into size. */
@Suppress("DEPRECATION")
fun WindowManager.getDisplaySize(size: Point) {
    defaultDisplay.getSize(size)
}

/** Where the view is on the screen; empty for no view. */
fun getScreenRect(view: View?): Rect {
    val rect = Rect()
    if (view != null) {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        rect.set(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }
    return rect
}
