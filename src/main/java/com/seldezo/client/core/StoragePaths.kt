/*
 * Contract for resolving base, sub-directory, file and temporary file paths as strings.
 */
package com.seldezo.client.core

interface StoragePaths {
    fun getBaseDirectory(): String?
    fun getSubDirectory(subDir: String): String
    fun getFile(subFile: String): String
    fun getTempFile(subFile: String): String
}
