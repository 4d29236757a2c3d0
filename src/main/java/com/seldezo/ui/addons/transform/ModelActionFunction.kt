/*
 * Wraps one of four view-model update calls as a (String) -> Unit callback, chosen by actionCase;
 * the string argument is ignored.
 */
package com.seldezo.ui.addons.transform

class ModelActionFunction(val actionCase: Int, viewModel: TransformFlowViewModel) :
    Function1<String, Unit> {
    private val model: TransformFlowViewModel = viewModel

    override fun invoke(p1: String) {
        // An actionCase outside 0..3 is accepted at construction but throws NullPointerException
        // each time the function is invoked.
        when (actionCase) {
            0 -> model.updateEmptyWelcomeText()
            1 -> model.updateSubscriptionStatus()
            2 -> model.updateEmptyContactsText()
            3 -> model.updateEnterAddressHint()
            else -> throw NullPointerException()
        }
    }
}
