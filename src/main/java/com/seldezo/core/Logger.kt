package com.seldezo.core

import android.content.Context

/**
 * The app's log and context, as AppState holds them, under the name some callers use.
 */
object Logger {
	@JvmStatic
	fun get(): LogWriter = AppState.getActiveLogger()

	@JvmStatic
	fun getInstance(): LogWriter = AppState.getActiveLogger()

	@JvmStatic
	fun getContext(): Context = AppState.getAppContext()
}
