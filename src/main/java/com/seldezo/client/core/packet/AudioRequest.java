/*
 * Event of code 21 carrying an enable flag, a sign-in plan and a callback. target is left null by
 * the constructor.
 */
package com.seldezo.client.core.packet;

import app.events.Event;
import signin.SignInPlan;
import signin.SignInRequest;
import signin.WorkflowType;

public class AudioRequest extends Event {
    public AudioRequest(boolean enable, SignInPlan mode, Runnable callback) {
        super(21);
        this.enable = enable;
        // ready is true only when a plan is given and its type is the ResetType instance. A null
        // plan gives false.
        this.ready = (mode != null && (mode.getType() == WorkflowType.ResetType.INSTANCE));
        this.mode = mode;
        this.callback = callback;
    }

    public SignInRequest target;
    public boolean enable;
    public boolean ready;
    public SignInPlan mode;
    public Runnable callback;
}
