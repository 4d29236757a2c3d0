package com.seldezo.client.core.analytics

/**
 * The kind of change an event reports.
 */
enum class ChangeType {
    ADD,
}
