/*
 * Forwards any string change to the owner's onStringChanged and ignores the new value.
 */
package com.seldezo.ui.addons.transform

internal class StringChangeHandler(private val owner: TransformFlowViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        owner.onStringChanged()
    }
}
