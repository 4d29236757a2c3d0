package com.seldezo.core.cache

import android.graphics.drawable.Drawable

/**
 * A source of a [Drawable].
 */
interface DrawableSource {
    /**
     * Returns whether the drawable is available.
     */
    val isAvailable: Boolean

    /**
     * Updates the source.
     */
    fun update()

    /**
     * Returns the [Drawable] to draw.
     */
    fun get(): Drawable?
}
