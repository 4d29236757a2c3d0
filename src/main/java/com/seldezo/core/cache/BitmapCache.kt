/*
 * Keeps decoded Bitmaps in memory, keyed by resource id, size, saturation and color, and locks
 * every access on the same map.
 */
package com.seldezo.core.cache

import android.graphics.Bitmap

class BitmapCache {
    private val cache = HashMap<String, Bitmap>()

    private fun buildKey(resourceId: Int, width: Int, height: Int, saturation: Float, color: Int): String {
        // Saturation is rounded to one decimal, so 0.54 and 0.5 both give a key such as
        // 7-100-100-0.5-0 and share one entry.
        return "${resourceId}-${width}-${height}-${String.format("%.1f", saturation)}-${color}"
    }

    fun getBitmap(
            resourceId: Int,
            width: Int,
            height: Int,
            saturation: Float,
            color: Int): Bitmap? {
        synchronized(cache) {
            return cache[buildKey(resourceId, width, height, saturation, color)]
        }
    }

    fun putBitmap(
            resourceId: Int,
            width: Int,
            height: Int,
            saturation: Float,
            color: Int,
            bitmap: Bitmap) {
        synchronized(cache) {
            cache.put(buildKey(resourceId, width, height, saturation, color), bitmap)
        }
    }

    fun clear() {
        synchronized(cache) {
            cache.clear()
        }
    }
}
