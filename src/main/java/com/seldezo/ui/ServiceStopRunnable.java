/*
 * Posted task that syncs the given service's widget ids through its WidgetManager instance.
 */
package com.seldezo.ui;

public final class ServiceStopRunnable implements Runnable {
    public final Svc service;

    
    @Override
    public final void run() {
        Svc service = this.service;
        WidgetManager.getInstance(service).syncWidgetIds(service);
    }

    
    public ServiceStopRunnable(Svc service) {
        this.service = service;
    }
}
