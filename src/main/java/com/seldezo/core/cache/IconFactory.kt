package com.seldezo.core.cache

/**
 * IconHelper.IconFactory under the name some callers import.
 */
typealias IconFactory = IconHelper.IconFactory
