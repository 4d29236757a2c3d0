/*
 * Ends a check by clearing checking, then posts the formatted text as a one-time error.
 * PostErrorRunnable clears busy instead.
 */
package com.seldezo.ui.addons.transform

import com.seldezo.ui.viewmodel.ConsumableValue

internal class ShowErrorRunnable(private val viewModel: TransformFlowViewModel, private val text: String)
: Runnable {
    override fun run() {
        viewModel.checking.value = false
        viewModel.errorMessage.value = ConsumableValue(viewModel.formatError(text))
    }
}
