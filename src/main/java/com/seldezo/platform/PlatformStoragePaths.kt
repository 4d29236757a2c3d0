/*
 * Maps names to absolute Android storage paths: getSubDirectory under the internal files
 * directory, getFile and getTempFile through resolvePath with external off or on. Failures yield
 * an empty string.
 */
package com.seldezo.platform

import android.content.Context
import android.os.Build
import android.os.Environment
import com.seldezo.client.core.StoragePaths
import java.io.File

class PlatformStoragePaths(private val appName: String, private val context: Context) : StoragePaths {
    override fun getSubDirectory(subDir: String): String {
        // Any failure, including an unavailable files directory, yields an empty path instead of
        // throwing.
        return try {
            File(context.filesDir, subDir).absolutePath
        } catch (e: Throwable) {
            ""
        }
    }

    override fun getFile(subFile: String): String {
        return resolvePath(external = false, subPath = subFile) ?: ""
    }

    override fun getBaseDirectory(): String? {
        return getTempFile("")
    }

    override fun getTempFile(subFile: String): String {
        return resolvePath(external = true, subPath = subFile) ?: ""
    }

    private fun resolvePath(external: Boolean, subPath: String): String? {
        val dir = try {
            // Only external requests on API 28 or later use the app's external files directory;
            // every other case starts at the shared storage root inside an appName folder.
            val useContext = external && Build.VERSION.SDK_INT >= 28
            var file = (if (useContext) context.getExternalFilesDir(null) else Environment.getExternalStorageDirectory()) ?: return null
            if (!useContext) {
                file = File(file, appName)
            }
            // An empty subPath returns the root itself, which getBaseDirectory relies on.
            if (!subPath.isEmpty()) {
                file = File(file, subPath)
            }
            file
        } catch (e: Throwable) {
            return null
        }
        var path = dir.absolutePath
        // Only an existing directory gets a trailing slash, so an existing ".../history" becomes
        // ".../history/"; a missing path stays unchanged.
        if (dir.isDirectory && !path.endsWith("/")) {
            path += "/"
        }
        return path
    }
}
