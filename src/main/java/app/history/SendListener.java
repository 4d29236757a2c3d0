/*
 * accept screens an item, and deliver hands over its data, size and chunks.
 */
package app.history;

import java.util.List;

public interface SendListener {
	
	void deliver(AbstractItem item, byte[] data, int size, List<byte[]> chunks);

	boolean accept(AbstractItem item);
	
}
