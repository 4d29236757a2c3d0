/*
 * Passes an import success callback on to onImportSuccess, handing over the account, its
 * parameters and the pustoi flag unchanged.
 */
package com.seldezo.ui.addons.transform

import com.seldezo.client.accounts.BaseAccount

private class ImportSuccessFunction(private val viewModel: TransformFlowViewModel)
: (BaseAccount, Map<String, Any?>, Boolean) -> Unit {
    override fun invoke(account: BaseAccount, parameters: Map<String, Any?>, pustoi: Boolean) {
        viewModel.onImportSuccess(account, parameters, pustoi)
    }
}
