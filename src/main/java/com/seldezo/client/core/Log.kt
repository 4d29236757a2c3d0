/*
 * Top-level logging functions that forward to the logger from AppGlobals. Warnings go to the
 * logger's error method with no throwable. Every short or alternate name maps onto one of the four
 * main functions. @JvmName and @JvmOverloads set how Java callers see them.
 */
@file:JvmName("LogKt")

package com.seldezo.client.core

import com.seldezo.platform.AppGlobals

fun logVerbose(entry: String) {
    AppGlobals.getLogger().verbose(entry)
}

fun logInfo(entry: String) {
    AppGlobals.getLogger().info(entry)
}

fun logWarning(entry: String) {
    AppGlobals.getLogger().error(entry, null)
}

@JvmOverloads
fun logError(entry: String, e: Throwable? = null) {
    AppGlobals.getLogger().error(entry, e)
}

// The short names some callers use.
fun v(entry: String) = logVerbose(entry)

fun w(entry: String) = logWarning(entry)

@JvmOverloads
fun e(entry: String, t: Throwable? = null) = logError(entry, t)

fun log(entry: String) = logInfo(entry)

fun logDiag(entry: String) = logVerbose(entry)

fun writeVerbose(entry: String) = logVerbose(entry)

fun logException(entry: String, t: Throwable?) = logError(entry, t)

fun logErrorException(entry: String, t: Throwable?) = logError(entry, t)
