/*
 * Forwards any change of a set to the owner's onSetChanged and ignores the set's contents.
 */
package com.seldezo.ui.addons.transform

internal class SetChangeHandler(private val owner: TransformFlowViewModel) : (Set<Any>) -> Unit {
    override fun invoke(value: Set<Any>) {
        owner.onSetChanged()
    }
}
