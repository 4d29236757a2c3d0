package com.seldezo.ui.addons.transform

import com.seldezo.client.accounts.Account2

/**
 * Passes an import success to the view model with its arguments unchanged.
 */
private class ImportSuccessFunction(private val viewModel: TransformViewModel2)
: (Account2, Map<String, Any?>, Boolean) -> Unit {
    override fun invoke(account: Account2, parameters: Map<String, Any?>, pustoi: Boolean) {
        viewModel.onImportSuccess(account, parameters, pustoi)
    }
}
