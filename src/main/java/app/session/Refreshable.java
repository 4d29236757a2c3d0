package app.session;

/**
 * Something that can drop or reload its state on request.
 */
public interface Refreshable {
	void refresh();
}
