package com.seldezo.client.core.analytics

/**
 * Where a profile picture came from; label is the reported value.
 */
enum class PhotoSource(val label: String) {
    FROM_CAMERA("camera"),
    FROM_LIBRARY("library"),
    DELETED("deleted"),
}
