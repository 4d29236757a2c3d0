/*
 * Starts the application's launch intent from the proxy activity, then posts a ProxyUpdateRunnable
 * for that activity through the application with zero delay.
 */
package com.seldezo.ui;

public final class ProxyActivityStartTask implements Runnable {
    public final ProxyActivity activity;

    public ProxyActivityStartTask(ProxyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        ProxyActivity activity = this.activity;
        activity.startActivity(SeldezoBaseApplication.createLaunchIntent());
        SeldezoBaseApplication.getInstance().postDelayedRunnable(new ProxyUpdateRunnable(activity), 0L);
    }
}
