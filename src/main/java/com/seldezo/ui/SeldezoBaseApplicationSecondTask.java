/*
 * Runnable that calls notifyListenersReady on the TaskOwner's outer object when it runs.
 */
package com.seldezo.ui;

public final class SeldezoBaseApplicationSecondTask implements Runnable {
    public final SeldezoBaseApplication.TaskOwner owner;

    public SeldezoBaseApplicationSecondTask(SeldezoBaseApplication.TaskOwner owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.outer.notifyListenersReady();
    }
}
