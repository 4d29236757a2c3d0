/*
 * Adapts the verifier's success lambda to the owner's onVerifySuccess and passes name, network and
 * admin email through.
 */
package com.seldezo.ui.addons.transform

internal class VerifySuccessReference(private val owner: TransformFlowViewModel) : (String, String, String) -> Unit {
    override fun invoke(name: String, network: String, adminEmail: String) {
        owner.onVerifySuccess(name, network, adminEmail)
    }
}
