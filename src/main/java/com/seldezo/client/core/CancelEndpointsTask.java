/*
 * Cancels all endpoints of a login when run: it logs the cancellation, triggers the state of each
 * ServerCandidate in the list, and then sets and signals the gate.
 */
package com.seldezo.client.core;

import app.device.Gate;
import com.seldezo.client.core.login.ServerCandidate;
import com.seldezo.platform.AppGlobals;

import java.util.List;

public final class CancelEndpointsTask implements Runnable {

    public final List endpoints;
    public final Gate cancelTrigger;

    public CancelEndpointsTask(List endpoints, Gate cancelTrigger) {
        this.endpoints = endpoints;
        this.cancelTrigger = cancelTrigger;
    }

    @Override
    public final void run() {
        List endpoints = this.endpoints;
        Gate cancelTrigger = this.cancelTrigger;

        AppGlobals.getDiagnostics().log("(LOGIN) Cancelling all endpoints because main cancellation trigger fired");

        // The raw list is cast element by element, so an entry that is not a ServerCandidate
        // throws ClassCastException here.
        for (ServerCandidate endpointCandidate : (List<ServerCandidate>) endpoints) {
            endpointCandidate.getState().trigger();
        }

        // The gate is signalled only after every candidate's state has been triggered.
        cancelTrigger.setAndSignal();
    }
}
