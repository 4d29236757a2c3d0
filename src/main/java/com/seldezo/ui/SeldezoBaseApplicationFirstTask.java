/*
 * Runnable that calls onLocaleChanged on the TaskOwner's outer object when it runs.
 */
package com.seldezo.ui;

public final class SeldezoBaseApplicationFirstTask implements Runnable {
    public final SeldezoBaseApplication.TaskOwner owner;

    public SeldezoBaseApplicationFirstTask(SeldezoBaseApplication.TaskOwner owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.outer.onLocaleChanged();
    }
}
