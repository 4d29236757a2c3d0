/*
 * Process-wide single slot holding one file pick callback, or null.
 */
package com.seldezo.ui

object SharedValueHolder {
    var sharedValue: ListViews.FilePickCallback? = null
}
