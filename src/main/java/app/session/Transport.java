/*
 * Listeners register with a tag that is passed back on start and on finish, together with a
 * validity flag on finish.
 */
package app.session;

public interface Transport {
	interface Listener {
		void onStarted(Transport source, Object tag);
		void onFinished(Transport source, boolean valid, Object tag);
	}

	void addListener(Listener listener, Object tag);
	boolean isStarted(String id);
	void stop();
}
