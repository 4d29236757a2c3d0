/*
 * Recorded key press scanned for headset hook repeat counts.
 */
package com.seldezo.platform.input

import com.seldezo.pttbuttons.ButtonResult

interface KeyPress {
    val keyCode: Int
    val state: ButtonResult?
    val repeatCount: Int
}
