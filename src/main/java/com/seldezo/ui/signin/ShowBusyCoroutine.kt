/*
 * Waits five seconds, then clears the view model's connecting flag.
 */
package com.seldezo.ui.signin

import kotlinx.coroutines.delay

class ShowBusyCoroutine(private val viewModel: TwoFactorViewModel) {
    suspend fun run() {
        delay(5000)
        TwoFactorViewModel.getConnecting(viewModel).setValue(false)
    }
}
