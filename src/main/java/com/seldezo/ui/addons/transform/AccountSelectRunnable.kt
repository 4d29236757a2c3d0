/*
 * Applies a chosen account at the end of the flow. The account counts only if it is enabled for
 * calls and has a customization; in that case the model's matching copy is set up and stored with
 * the company and email settings. The flow then completes on page 3.
 */
package com.seldezo.ui.addons.transform

import com.seldezo.client.accounts.BaseAccount

internal class AccountSelectRunnable(private val viewModel: TransformFlowViewModel, private val account: BaseAccount)
: Runnable {
    override fun run() {
        viewModel.selectedAccount = if (account.isEnabledForCalls && account.customization != null) account else null
        if (viewModel.selectedAccount != null) {
            // If findAccount returns null, nothing is configured and null is stored as the
            // selected account.
            val a = viewModel.model.findAccount(account)
            a?.let { it.setAutoSignIn(true) }
            a?.let { it.setOnline(false) }
            a?.let { it.networkUrl = viewModel.networkName }
            viewModel.model.setSelectedAccount(a)

            viewModel.model.settings.setCompanyName(viewModel.companyName)
            viewModel.model.settings.setEmail(viewModel.email.value)
        }

        viewModel.complete()
        viewModel.busy.value = false
        viewModel.pageIndex.value = 3
    }
}
