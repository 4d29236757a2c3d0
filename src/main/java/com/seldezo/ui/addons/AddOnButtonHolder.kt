/*
 * Bundles a view, its button, the add-on it shows and the listener attached for it, with equality,
 * hashing and text all built from the four fields.
 */
package com.seldezo.ui.addons

import android.view.View
import android.widget.Button

class AddOnButtonHolder(
    private val view: View,
    val button: Button,
    val addOn: AddOn,
    val listener: AddOnListener) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AddOnButtonHolder) return false
        if (view != other.view) return false
        if (button != other.button) return false
        if (addOn != other.addOn) return false
        return listener == other.listener
    }

    /**
     * Combines the four hashes in declaration order with the usual multiplier 31, matching equals,
     * which compares the same four fields.
     */
    override fun hashCode(): Int {
        var result = view.hashCode()
        result = 31 * result + button.hashCode()
        result = 31 * result + addOn.hashCode()
        result = 31 * result + listener.hashCode()
        return result
    }

    override fun toString(): String {
        return buildString {
            append("AddOnButtonHolder(view=")
            append(view)
            append(", button=")
            append(button)
            append(", addOn=")
            append(addOn)
            append(", listener=")
            append(listener)
            append(')')
        }
    }
}
