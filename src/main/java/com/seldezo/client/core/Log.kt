package com.seldezo.client.core

import com.seldezo.platform.AppGlobals

fun logVerbose(entry: String) {
    AppGlobals.getLogger().verbose(entry)
}

fun logInfo(entry: String) {
    AppGlobals.getLogger().info(entry)
}

/**
 * Warnings go through the error channel with no throwable attached.
 */
fun logWarning(entry: String) {
    AppGlobals.getLogger().error(entry, null)
}

fun logError(entry: String, e: Throwable?) {
    AppGlobals.getLogger().error(entry, e)
}
