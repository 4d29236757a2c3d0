/*
 * Callback interface told when a ConfigStore loads and when it changes.
 */
package com.seldezo.client.core

interface ConfigListener {
    fun onConfigLoaded(config: ConfigStore)
    fun onConfigChanged(config: ConfigStore)
}
