package com.seldezo.client.core;

public class ClientCore {

	public static class ClientListener {
	}

	public static class OperationContext {
	}

	public static class SessionListener {
	}

	public static class NotifyCallback {
	}

	public static class PacketCallback {
	}

	public static class CoreExecutor {
	}
}
