/*
 * Singleton runnable that blocks its thread until a debugger attaches and then calls
 * ChainNode.createChain. Any Throwable from either step is swallowed.
 */
package com.seldezo.ui;

import android.os.Debug;

public final class DebuggerWaitRunnable
implements Runnable {
    public static final DebuggerWaitRunnable INSTANCE;

    static {
        DebuggerWaitRunnable debuggerWaitRunnable;
        INSTANCE = debuggerWaitRunnable = new DebuggerWaitRunnable();
    }

    private DebuggerWaitRunnable() {
    }

    @Override
    public final void run() {
        try {
            Debug.waitForDebugger();
            ChainNode.createChain();
        }
        catch (Throwable throwable) {
            // empty catch block
        }
    }
}
