/*
 * Storage conditions that the history model maps to messages and enabled flags.
 */
package com.seldezo.ui.settings.history

enum class StorageState {
    AVAILABLE,
    UNKNOWN_ERROR,
    NO_STORAGE_PERMISSION,
    NO_STORAGE_PERMISSION_SILENT
}
