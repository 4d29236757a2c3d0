package com.seldezo.client.core;

/**
 * Run when an outgoing message ends: playback resumes on the incoming message that was switched to
 * while sending, if it is still the active one.
 */
public class IncomingSwitchTask implements Runnable {
	private final MessageManager manager;
	private final IncomingMessage message;

	public IncomingSwitchTask(MessageManager manager, IncomingMessage message) {
		this.manager = manager;
		this.message = message;
	}

	@Override
	public void run() {
		manager.resumeActive(message);
	}
}
