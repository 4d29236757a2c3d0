package com.seldezo.ui.pickers

import android.graphics.Bitmap

/**
 * Produces the full-size and thumbnail encodings of a bitmap. Either one may return null instead
 * of bytes.
 */
interface BitmapEncoder {
    /**
     * Encodes the bitmap as the full-size picture.
     *
     * @param bitmap
     * The picture.
     *
     * @return The encoded bytes.
     */
    fun encodeLarge(bitmap: Bitmap): ByteArray?

    /**
     * Encodes the bitmap as the thumbnail picture.
     *
     * @param bitmap
     * The thumbnail.
     *
     * @return The encoded bytes.
     */
    fun encodeThumb(bitmap: Bitmap): ByteArray?
}
