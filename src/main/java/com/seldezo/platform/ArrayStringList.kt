package com.seldezo.platform

/**
 * The app's ObjectArrayList list under the name some callers use.
 */
typealias ArrayStringList = ButtonList
