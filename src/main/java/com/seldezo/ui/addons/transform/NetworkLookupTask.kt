/*
 * When a timer fires for the lookup id still recorded on the owner, clears that id and checks the
 * owner's network name with NetworkVerifier. The answer goes to NetworkNameUpdater on the model's
 * task executor.
 */
package com.seldezo.ui.addons.transform

import app.device.TaskExecutor
import app.session.TimerJob

internal class NetworkLookupTask(private val owner: TransformFlowViewModel, scheduler: TaskExecutor) : TimerJob(scheduler) {
    override fun onTimer(id: Long) {
        // A different id means a newer timer superseded this one, so the stale firing does
        // nothing.
        if (id != owner.getTimerValue())
            return
        owner.setTimerValue(0L)
        NetworkVerifier(owner.getNetworkName(), "").verify(NetworkLookupCallback(owner), null)
    }

    private class NetworkLookupCallback(private val owner: TransformFlowViewModel): (String, String, String) -> Unit {
        override fun invoke(name: String, network: String, adminEmail: String) {
            owner.model.taskExecutor.submit(NetworkNameUpdater(network, owner, name))
        }
    }
}
