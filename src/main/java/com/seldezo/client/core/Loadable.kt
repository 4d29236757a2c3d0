/*
 * SettingEntry of type T that also offers load and release operations.
 */
package com.seldezo.client.core

import settings.SettingEntry

interface Loadable<T> : SettingEntry<T> {
    fun load()
    fun release()
}
