package com.seldezo.client.core

/**
 * Connect callback that only logs. Its name is the customization id, which may be null.
 */
class CustomizationRequest(private val customizationId: String?) : ConnectCallback() {
    override fun getName(): String? {
        return customizationId
    }

    override fun onError(error: ErrorReason) {
        logVerbose("(SIGN IN) Error $error occurred while fetching customization")
    }
    override fun onCancel() {
        logVerbose("(SIGN IN) Successfully fetched customization")
    }
}
