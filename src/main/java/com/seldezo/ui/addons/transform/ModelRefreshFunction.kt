/*
 * Refreshes the view model on each call and ignores the integer argument.
 */
package com.seldezo.ui.addons.transform

internal class ModelRefreshFunction(private val viewModel: TransformFlowViewModel): (Int) -> Unit {
    override fun invoke(n: Int) {
        viewModel.refreshModel()
    }
}
