package com.seldezo.core;

import app.device.Gate;
import contact.ChannelUser;
import contact.Contact;
import settings.SettingEntry;

/**
 * Plays the app's alert sounds and vibrations and speaks its notices.
 */
public interface ActionSink {
	/**
	 * A vibration pattern; value is the one the settings store. The order matters: players pick
	 * the pattern by ordinal.
	 */
	enum AlertType {
		NONE(-1),
		SHORT(1),
		RAPID(2),
		STACCATO(3);

		private final int value;

		AlertType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/** The type stored as value, NONE for any other value. */
		public static AlertType fromValue(int value) {
			for (AlertType type : values()) {
				if (type.value == value) {
					return type;
				}
			}
			return NONE;
		}

		public static AlertType resolveFromConfigValue(int value) {
			return fromValue(value);
		}
	}

	boolean playRapidAlert(Gate gate);

	boolean playBeepAlert(Gate gate);

	boolean playAlertWithCallback(Gate gate, StateListener listener);

	void playTestAlert();

	void playAlertFile(SettingEntry<String> entry);

	void playPrimaryAlert();

	void playMessage(Contact contact);

	void notifyLocationEvent(Contact contact, ChannelUser user, String text);

	void previewNotifyAlert();

	void playChannelAlert();

	boolean playSystemAlert();

	boolean playShortAlert(Gate gate);

	boolean playDispatchAlert(Gate gate);

	void applyAlertMode(AlertType alertType);

	boolean isPlaying();

	boolean playGenericAlert();

	void previewRingtoneAlert();

	void notifyAlertEvent(Contact contact, ChannelUser user, String text);

	boolean playRapidAlertNoDelay(Gate gate);

	void playAlertQueued();

	void notifyStateEvent(Contact contact, ChannelUser user);

	boolean playNotifyAlert(Gate gate);

	boolean playFallbackAlert(Gate gate);

	boolean playStreamAlert();

	void previewStreamAlert();

	boolean playToneAlert();

	boolean playSettingsTone(Gate gate);

	boolean playDispatchRapidAlert(Gate gate);

	void notifyImageEvent(Contact contact, ChannelUser user);

	void playMissedCallAlert();

	boolean playAlertByPreference(Gate gate);

	boolean playRequestedAlert(AlertSettings alertSettings, Gate gate);

	boolean playPrimaryAlertSound();

	boolean playAlarm(Gate gate);

	void notifyTextEvent(Contact contact, ChannelUser user, String text);

	void vibrateForEvent(Gate gate);

	void previewPttAlert();

	boolean playTextAlert(Gate gate);

	boolean playAlternateAlert(Gate gate);

	void previewAutoAlert();

	void notifyAdhocEvent(Contact contact, String text);

	boolean playQuickAlert(Gate gate);

	boolean playSecondaryAlert(Gate gate);

	boolean playPttAlert(Gate gate);

	void vibrate();

	boolean playRingtoneAlert();

	void previewAlarm();

	boolean playDefaultAlert();

	void previewToneAlert();

	/** The emergency countdown's name for {@link #playAlertWithCallback}. */
	default boolean tryStart(Gate gate, StateListener listener) {
		return playAlertWithCallback(gate, listener);
	}

	/** A sound setting's new file is previewed through {@link #playAlertFile}. */
	default void entryChanged(SettingEntry<String> entry) {
		playAlertFile(entry);
	}

	// The names below are the ones the dispatch, notification, emergency and plug-in code use for
	// the sounds above.

	/** A dispatch call entered the queue. */
	default boolean onCallStarted() {
		return playDispatchAlert(null);
	}

	/** A dispatch call was accepted or taken. */
	default boolean onCallUpdated() {
		return playShortAlert(null);
	}

	/** The active dispatch call ended. */
	default boolean onCallEnded() {
		return playSystemAlert();
	}

	/** The dispatch call was disconnected. */
	default boolean onCallError() {
		return playFallbackAlert(null);
	}

	/** Taking a dispatch call succeeded. */
	default boolean onSuccess() {
		return playNotifyAlert(null);
	}

	default boolean playCallAlert(Gate gate) {
		return playRapidAlert(gate);
	}

	default boolean playCallAlertRingtone(Gate gate) {
		return playRapidAlertNoDelay(gate);
	}

	default boolean playBroadcastCallAlert(Gate gate) {
		return playDispatchRapidAlert(gate);
	}

	default boolean playAudioMessage(Gate gate) {
		return playPttAlert(gate);
	}

	default boolean playLocation(Gate gate) {
		return playSecondaryAlert(gate);
	}

	default boolean playImage(Gate gate) {
		return playQuickAlert(gate);
	}

	default boolean playText(Gate gate) {
		return playTextAlert(gate);
	}

	default boolean playTextRingtone(Gate gate) {
		return playAlternateAlert(gate);
	}

	/** A short non-visual cue. */
	default boolean ping() {
		return playBeepAlert(null);
	}

	/** Each earlier second of the emergency countdown. */
	default boolean onCountdownRepeat(Gate gate) {
		return playShortAlert(gate);
	}

	/** The last second of the emergency countdown. */
	default boolean onCountdownTick(Gate gate) {
		return playAlarm(gate);
	}

	/** An incoming emergency. */
	default boolean notifyIncoming(Object source) {
		return playAlarm(null);
	}

	/**
	 * Called when a restriction status is set. The alerter keeps nothing derived from it, so
	 * there is nothing to re-read.
	 */
	default void refresh() {
	}
}
