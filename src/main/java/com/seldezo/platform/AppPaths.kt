/*
 * Resolves named storage paths through the provider from Analytics.getStoragePaths(), returning
 * null while no provider is available; only history goes through getTempFile, the others through
 * getSubDirectory.
 */
package com.seldezo.platform

import com.seldezo.client.core.Analytics

private fun getPath(name: String, external: Boolean): String? {
    var provider = Analytics.getStoragePaths() ?: return null
    return if (external) provider.getSubDirectory(name) else provider.getTempFile(name)
}

fun historyPath(): String? {
    return getPath("history", false)
}

fun picturesPath(): String? {
    return getPath("pictures", true)
}

fun profilesPath(): String? {
    return getPath("profiles", true)
}

fun thumbnailsPath(): String? {
    return getPath("thumbnails", true)
}
