/*
 * Wraps an action id and the behavior view model as a no-argument function, so that calling it
 * runs the model call chosen by that id.
 */
package com.seldezo.ui.settings.behavior

internal class BehaviorAction(
    private val id: Int,
    private val model: BehaviorViewModel)
    : () -> Unit {

    override fun invoke() {
        // Ids 4 and 5 call updateShowOnIncoming(false), ids 0 to 3 and 6 to 10 call getClient()
        // and discard its result, and any other id throws NullPointerException.
        when (id) {
            0 -> {
                model.getClient()
            }
            1 -> {
                model.getClient()
            }
            2 -> {
                model.getClient()
            }
            3 -> {
                model.getClient()
            }
            4 -> {
                model.updateShowOnIncoming(false)
            }
            5 -> {
                model.updateShowOnIncoming(false)
            }
            6 -> {
                model.getClient()
            }
            7 -> {
                model.getClient()
            }
            8 -> {
                model.getClient()
            }
            9 -> {
                model.getClient()
            }
            10 -> {
                model.getClient()
            }
            else -> {
                throw NullPointerException()
            }
        }
    }
}
