package com.seldezo.client.ui

/**
 * Inherits everything from com.seldezo.ui.WidgetProvider and overrides nothing.
 */
class WidgetProvider : com.seldezo.ui.WidgetProvider() {
}
