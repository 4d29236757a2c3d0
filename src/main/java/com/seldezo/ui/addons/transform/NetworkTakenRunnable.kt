/*
 * Ends a network-name check by clearing checking. If the existing name differs from the requested
 * one, it posts the network-taken error. If the two names match, it moves to page 2 and logs an
 * analytics event, provided analytics is present.
 */
package com.seldezo.ui.addons.transform

import com.seldezo.client.core.analytics.AppEvent
import com.seldezo.client.core.analytics.InternalEvent
import com.seldezo.ui.viewmodel.ConsumableValue

internal class NetworkTakenRunnable(private val viewModel: TransformFlowViewModel, private val requested: String, private val existing: String): Runnable {
    override fun run() {
        viewModel.checking.value = false
        if (requested != existing) {
            viewModel.errorMessage.value = ConsumableValue(viewModel.getString("transform_error_network_taken"))
        } else {
            viewModel.pageIndex.value = 2
            viewModel.model.analytics?.logEvent(AppEvent(InternalEvent("transformers_choose_users")))
        }
    }
}
