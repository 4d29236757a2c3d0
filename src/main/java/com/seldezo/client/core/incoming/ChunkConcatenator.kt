package com.seldezo.client.core.incoming

import app.expiry.Callback
import app.expiry.Link

/**
 * Concatenates stream chunks into an array of bytes.
 */
internal class ChunkConcatenator(
    private val onComplete: (ByteArray?) -> Unit
) : Callback {
    override fun onSuccess(link: Link, data: Array<ByteArray>?) {
        // Null or empty data gives null. Chunks are joined in order, e.g. chunks of 4, 4
        // and 2 bytes give 10 bytes.
        val bytes = data?.takeIf { it.isNotEmpty() }?.reduce { acc, chunk -> acc + chunk }
        onComplete.invoke(bytes)
    }

    override fun onError(link: Link, code: Int, message: String?) {
        onComplete.invoke(null)
    }
}
