package app.session;

/**
 * Told that something it watches has changed.
 */
public interface ChangeObserver {
	void onChanged();
}
