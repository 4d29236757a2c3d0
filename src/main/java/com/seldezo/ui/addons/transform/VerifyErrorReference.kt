package com.seldezo.ui.addons.transform

internal class VerifyErrorReference(private val owner: TransformViewModel2) : (String, String, String, String, String) -> Unit {
    /**
     * Forwards all five values to the owner in the same order.
     */
    override fun invoke(p1: String, p2: String, p3: String, p4: String, p5: String) {
        owner.onVerifyError(p1, p2, p3, p4, p5)
    }
}
