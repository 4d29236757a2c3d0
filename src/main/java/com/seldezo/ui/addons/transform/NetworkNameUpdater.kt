/*
 * Applies a verified candidate only if the owner's network name still equals the one queried and
 * the candidate has at least 5 characters.
 */
package com.seldezo.ui.addons.transform

internal class NetworkNameUpdater(
    private val expectedName: String,
    private val owner: TransformFlowViewModel,
    private val candidate: String
) : Runnable {
    override fun run() {
        if (expectedName == owner.getNetworkName())
            if (candidate.length >= 5)
                owner.checkNetworkName(owner.getCandidateName(), candidate)
    }
}
