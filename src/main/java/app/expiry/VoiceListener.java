/*
 * Callbacks for voice transfer events; VoiceSender calls onDone at most once, from finish.
 */
package app.expiry;

public interface VoiceListener {
	void onError(int code);

	void onDone();

	void onMessage(ProtocolParser parser);

	void onAudio(Notice notice);

	void onProgress(int received);
}
