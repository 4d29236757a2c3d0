/*
 * Runnable that first applies a stored channel name to the owner's client and then runs a wrapped
 * callback.
 */
package com.seldezo.client.core;

public final class OwnerRunnable implements Runnable {
    public final Runnable $callback;

    public final String $channelName;

    public final OwnerReference $owner;

    public OwnerRunnable(OwnerReference ref, String name, Runnable runnable) {
        this.$owner = ref;
        this.$channelName = name;
        this.$callback = runnable;
    }

    @Override
    public final void run() {
        // The name is applied before the callback runs, so the callback already sees the new
        // channel name.
        ClientCore.applyChannelName(this.$owner.getClient(), this.$channelName);
        this.$callback.run();
    }
}
