/*
 * Supplies a KeyValueStore to callers without tying them to its source.
 */
package com.seldezo.core

interface SettingsProvider {
    fun get(): KeyValueStore
}
