/*
 * Adapts the verifier's five-argument error lambda to the owner's onVerifyError and passes every
 * argument through unchanged.
 */
package com.seldezo.ui.addons.transform

internal class VerifyErrorReference(private val owner: TransformFlowViewModel) : (String, String, String, String, String) -> Unit {
    override fun invoke(name: String, network: String, adminEmail: String, errorCode: String, message: String) {
        owner.onVerifyError(name, network, adminEmail, errorCode, message)
    }
}
