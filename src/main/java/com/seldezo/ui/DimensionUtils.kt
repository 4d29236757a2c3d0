/*
 * Returns a dimension resource in pixels, or 0 when resources are missing or the lookup throws.
 */
package com.seldezo.ui

import com.seldezo.core.AppState

object DimensionUtils {
    @JvmStatic
    fun getPixelSize(id: Int) : Int {
        val res = AppState.getInstance().resources ?: return 0
        try {
            return res.getDimensionPixelSize(id)
        }
        catch (ignored: Throwable) {
            return 0
        }
    }
}
