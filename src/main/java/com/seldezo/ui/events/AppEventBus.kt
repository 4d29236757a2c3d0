package com.seldezo.ui.events

/** The plug-ins' environment hands on the app's event bus under this name. */
typealias AppEventBus = EventBus
