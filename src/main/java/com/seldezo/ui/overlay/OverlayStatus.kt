/*
 * The three display states an overlay button switches between in setStatus.
 */
package com.seldezo.ui.overlay

enum class OverlayStatus {
    RECEIVING, TALKING, RESTING
}
