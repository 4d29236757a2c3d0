package com.seldezo.core

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.text2.Strings

/**
 * Inflates layouts with their screen text filled in from the given strings.
 */
interface ViewFactory {
	fun inflate(context: Context, strings: Strings?, layoutId: Int, parent: ViewGroup?, attachToParent: Boolean): View?
}
