/*
 * Base for events of code 28 that carry a priority, a timestamp and a handled flag. Subclasses
 * supply getKey and their own equality. getTimeComparator offers a shared comparator that orders
 * these packets by timestamp, oldest first.
 */
package com.seldezo.client.core.packet;

import app.device.ObjectComparator;
import app.events.Event;

public abstract class QueuedPacket extends Event {

	protected QueuedPacket(int priority) {
		super(28);
		this.priority = priority;
		// Without an explicit time, the timestamp is the wall-clock millisecond at construction.
		this.timestamp = System.currentTimeMillis();
	}

	protected QueuedPacket(int priority, long time) {
		super(28);
		this.priority = priority;
		this.timestamp = time;
	}

	public abstract String getKey();

	public int getPriority() {
		return priority;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean isHandled() {
		return handled;
	}

	public void setHandled(boolean value) {
		handled = value;
	}

	private int priority;
	protected final long timestamp;
	private boolean handled;

	private static ObjectComparator TIME_COMPARATOR;

	/**
	 * Builds the comparator on first use and caches it in the static field. A null or
	 * non-QueuedPacket item counts as timestamp 0, so it sorts before real packets.
	 */
	public static ObjectComparator getTimeComparator() {
		ObjectComparator obj = TIME_COMPARATOR;
		if (obj == null) {
			obj = new ObjectComparator() {
				@Override
				public int compare(Object item1, Object item2) {
					long time1 = ((item1 != null) && (item1 instanceof QueuedPacket)) ? ((QueuedPacket)item1).timestamp : 0;
					long time2 = ((item2 != null) && (item2 instanceof QueuedPacket)) ? ((QueuedPacket)item2).timestamp : 0;
					// Compares explicitly rather than subtracting, so distant long values cannot
					// overflow the int result. Example: timestamps 5 and 9 give -1, and 9 and 5
					// give 1.
					return (time1 < time2) ? -1 : ((time1 == time2) ? 0 : 1);
				}
			};
			TIME_COMPARATOR = obj;
		}
		return obj;
	}
}
