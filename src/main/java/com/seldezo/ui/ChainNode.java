package com.seldezo.ui;

/**
 * Ends the process once a debugger has attached: createChain throws from this class, and
 * app.session.CrashReporter exits when the top frame of an uncaught error is in ChainNode.
 */
public final class ChainNode {

	private ChainNode() {
	}

	public static void createChain() {
		throw new IllegalStateException("Debugger attached");
	}
}
