package com.seldezo.ui.addons.transform

internal class VerifySuccessReference(private val owner: TransformViewModel2) : (String, String, String) -> Unit {
    /**
     * Forwards name, network and admin email to the owner in the same order.
     */
    override fun invoke(p1: String, p2: String, p3: String) {
        owner.onVerifySuccess(p1, p2, p3)
    }
}
