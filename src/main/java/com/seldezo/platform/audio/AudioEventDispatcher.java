/*
 * Static send helpers, one per audio event kind such as data, start, pause, position and end, each
 * taking the target listener and the event's payload if it has one.
 */
package com.seldezo.platform.audio;

public final class AudioEventDispatcher {
	public static void sendData(AudioEventListener listener, short[] data) {
	}

	public static void sendStart(AudioEventListener listener) {
	}

	public static void sendStop(AudioEventListener listener) {
	}

	public static void sendPause(AudioEventListener listener) {
	}

	public static void sendResume(AudioEventListener listener) {
	}

	public static void sendPosition(AudioEventListener listener, int position) {
	}

	public static void sendEnd(AudioEventListener listener) {
	}
}
