/*
 * Defines a callback that receives a replacement bitmap, which may be null, plus a camera flag.
 */
package com.seldezo.ui.shareddevicesplugin

import android.graphics.Bitmap

interface BitmapChangeListener {
    fun onBitmapChanged(newBitmap: Bitmap?, camera: Boolean)
}
