/*
 * Passes a title-and-message callback on to the view model's onImportError handler.
 */
package com.seldezo.ui.addons.transform

internal class ImportErrorFunction(private val viewModel: TransformFlowViewModel)
: (String, String) -> Unit {
    override fun invoke(title: String, message: String) {
        viewModel.onImportError(title, message)
    }
}
