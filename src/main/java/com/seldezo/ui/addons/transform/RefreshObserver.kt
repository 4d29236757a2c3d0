/*
 * Calls updateAdminState on each invocation and ignores the Boolean argument.
 */
package com.seldezo.ui.addons.transform

internal class RefreshObserver(private val viewModel: TransformFlowViewModel): (Boolean) -> Unit {
    override fun invoke(b: Boolean) {
        viewModel.updateAdminState()
    }
}
