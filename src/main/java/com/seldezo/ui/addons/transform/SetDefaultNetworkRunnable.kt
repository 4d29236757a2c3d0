/*
 * Fills email with the given text only when email is null or empty, so any existing entry is kept.
 */
package com.seldezo.ui.addons.transform

private class SetDefaultNetworkRunnable(private val viewModel: TransformFlowViewModel, private val text: String)
: Runnable {
    override fun run() {
        val email = viewModel.email.value
        if (email == null || email.length == 0) {
            viewModel.email.value = text
        }
    }
}
