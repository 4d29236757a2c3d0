/*
 * Read-only checked state for items that can be toggled.
 */
package com.seldezo.ui

interface Toggleable {
    val isChecked: Boolean
}
