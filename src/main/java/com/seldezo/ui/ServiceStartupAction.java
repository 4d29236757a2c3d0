package com.seldezo.ui;

/**
 * Starts the service's foreground state again after a setting that shapes it changed.
 */
public final class ServiceStartupAction implements Runnable {
	public final Svc service;

	public ServiceStartupAction(Svc service) {
		this.service = service;
	}

	@Override
	public final void run() {
		service.updateMediaKeys();
	}
}
