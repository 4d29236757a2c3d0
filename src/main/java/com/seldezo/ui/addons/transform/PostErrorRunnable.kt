/*
 * Clears busy, then posts the formatted text as a one-time error message for the observers.
 */
package com.seldezo.ui.addons.transform

import com.seldezo.ui.viewmodel.ConsumableValue

internal class PostErrorRunnable(private val viewModel: TransformFlowViewModel, private val text: String)
: Runnable {
    override fun run() {
        viewModel.busy.value = false
        viewModel.errorMessage.value = ConsumableValue(viewModel.formatError(text))
    }
}
