package com.seldezo.core

import android.content.Context
import com.seldezo.client.core.ConfigStore

/**
 * What the application sets up first, before any screen or client: its context, the log, the
 * outside log sink and the app config. Java reads appContext as a field and the rest through the
 * static getters.
 */
object AppState {
	@get:JvmName("appContextValue")
	@set:JvmName("appContextValue")
	lateinit var appContext: Context

	@get:JvmName("configValue")
	@set:JvmName("configValue")
	lateinit var config: ConfigStore

	private lateinit var activeLogger: LogWriter
	private lateinit var logSink: LogSink

	@JvmStatic
	fun getAppContext(): Context = appContext

	@JvmStatic
	fun setAppContext(value: Context) {
		appContext = value
	}

	@JvmStatic
	fun getInstance(): Context = appContext

	@JvmStatic
	fun getConfig(): ConfigStore = config

	@JvmStatic
	fun setConfig(value: ConfigStore) {
		config = value
	}

	@JvmStatic
	fun getActiveLogger(): LogWriter = activeLogger

	@JvmStatic
	fun getLogger(): LogWriter = activeLogger

	@JvmStatic
	fun setActiveLogger(value: LogWriter) {
		activeLogger = value
	}

	@JvmStatic
	fun getLogSink(): LogSink = logSink

	@JvmStatic
	fun setLogSink(value: LogSink) {
		logSink = value
	}
}
