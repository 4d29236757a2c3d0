package com.seldezo.platform

/**
 * The app's log sink under the name the application uses.
 */
typealias PlatformLogSink = AppLogSink
