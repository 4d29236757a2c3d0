/*
 * Callbacks for added items, received data, start, stop, clear and refresh events.
 */
package app.chat.item;

public interface ChatItemListener {
	void onItemAdded(ChatItem item);

	void onDataReceived(ChatItem item, byte[] data, boolean append, String extension);

	void onStarted();

	void onStopped();

	void onCleared();

	void onRefresh();
}
