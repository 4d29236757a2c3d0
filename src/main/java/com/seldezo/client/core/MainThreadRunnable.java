package com.seldezo.client.core;

/**
 * Defers the wrapped task until the core is ready instead of running it at once.
 */
public final class MainThreadRunnable implements Runnable {
    public MainThreadRunnable(ClientCore.CoreExecutor coreExecutor, Runnable runnable) {
        this.host = coreExecutor;
        this.task = runnable;
    }

    @Override
    public final void run() {
        this.host.core.runWhenReady(this.task);
    }

    public final ClientCore.CoreExecutor host;
    public final Runnable task;
}
