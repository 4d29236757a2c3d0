/*
 * Routes LogSink calls to the app: info and warn start an async client call with the text, warn
 * also appending audio format details, debug keeps the message as the tag, and error goes to the
 * crash reporter.
 */
package com.seldezo.platform

import app.session.CrashReporter
import com.seldezo.core.LogSink

/**
 * A [LogSink] implementation.
 */
class AppLogSink: LogSink {
    override fun info(body: String) {
        App.getClient()?.startAsync(body, null, null)
    }

    override fun warn(body: String) {
        App.getClient()?.startAsync(body + "\n" + DeviceInfo.describeAudioFormats(), null, null)
    }

    private var tag: String? = null

    override fun getTag(): String? {
        return tag
    }

    override fun debug(message: String) {
        // getTag returns this message until the next debug call replaces it.
        this.tag = message
        App.getCoreSettings().logDebug("(INIT) Fatal error: $tag")
    }

    override fun error(t: Throwable) {
        CrashReporter.recordException2(t)
    }

}
