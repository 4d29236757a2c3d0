package com.seldezo.platform

/**
 * The app's ObjectList2 list under the name some callers use.
 */
typealias ArrayStringList = ButtonList
