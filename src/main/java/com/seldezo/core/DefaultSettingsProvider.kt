/*
 * Answers every get with the store from AppStorage.getInstance().
 */
package com.seldezo.core

import com.seldezo.platform.AppStorage

class DefaultSettingsProvider : SettingsProvider {
    override fun get(): KeyValueStore {
        return AppStorage.getInstance()
    }
}
