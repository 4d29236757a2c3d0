/*
 * Holds the client's shared services in static fields so any code can reach them without passing
 * references around. Each setter stores a value that the matching getter returns. Every getter
 * returns null until its setter has run, with two exceptions: the analytics field starts as a
 * no-op instance, and the id generator always comes from IdGenerator's own singleton. Three
 * setters tidy up the instance they replace before storing the new one. No field is synchronized
 * or volatile.
 */
package com.seldezo.client.core;

import app.core.audio.AudioRouter;
import app.audio.stream.AudioStreamManager;
import app.transport.api.Connection;
import app.core.session.Session;
import com.seldezo.platform.input.KeyInputHandler;

public class Analytics {
	private static Connection connection;
	private static AudioStreamManager audioStreams;
	private static Session session;
	private static AudioRouter audioRouter;
	private static KeyInputHandler keyInputHandler;
	private static StoragePaths storagePaths;
	private static ClientService clientService;
	private static ModeContactView modeContactView;
	/**
	 * Because this starts as a no-op instance, getAnalytics never returns null unless
	 * setAnalytics(null) is called.
	 */
	private static com.seldezo.client.core.analytics.Analytics analytics = new com.seldezo.client.core.analytics.Analytics.NoOpAnalytics();

	public static com.seldezo.client.core.analytics.Analytics getAnalytics() {
		return analytics;
	}

	/**
	 * Returns the same object as getAnalytics.
	 */
	public static com.seldezo.client.core.analytics.Analytics getInstance() {
		return analytics;
	}

	public static AudioRouter getAudioRouter() {
		return audioRouter;
	}

	public static IdGenerator getIdGenerator() {
		return IdGenerator.getInstance();
	}

	public static ClientService getClientService() {
		return clientService;
	}

	public static AudioStreamManager getAudioStreams() {
		return audioStreams;
	}

	public static Connection getConnection() {
		return connection;
	}

	public static KeyInputHandler getKeyInputHandler() {
		return keyInputHandler;
	}

	public static Session getSession() {
		return session;
	}

	public static StoragePaths getStoragePaths() {
		return storagePaths;
	}

	public static ModeContactView getModeContactView() {
		return modeContactView;
	}

	public static void setAnalytics(com.seldezo.client.core.analytics.Analytics value) {
		analytics = value;
	}

	public static void setAudioRouter(AudioRouter value) {
		audioRouter = value;
	}

	public static void setClientService(ClientService value) {
		// The outgoing service is cleared before the new one is stored. Passing the instance that
		// is already set clears it and then keeps it.
		if (clientService != null) {
			clientService.clear();
		}
		clientService = value;
	}

	public static void setAudioStreams(AudioStreamManager value) {
		audioStreams = value;
	}

	public static void setConnection(Connection value) {
		connection = value;
	}

	public static void setKeyInputHandler(KeyInputHandler value) {
		// As with the client service, the old handler's state is reset before the replacement is
		// stored. Passing the same handler again resets it.
		if (keyInputHandler != null) {
			keyInputHandler.resetState();
		}
		keyInputHandler = value;
	}

	public static void setSession(Session value) {
		session = value;
	}

	public static void setStoragePaths(StoragePaths value) {
		storagePaths = value;
	}

	public static void setModeContactView(ModeContactView value) {
		// The previous view is cleared first. Setting null clears the current view and leaves the
		// field empty.
		if (modeContactView != null) {
			modeContactView.clear();
		}
		modeContactView = value;
	}
}
