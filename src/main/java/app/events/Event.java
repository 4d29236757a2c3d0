/*
 * Base event with an integer type, an integer code and a payload object; the constructors set the
 * type plus any mix of the other two, leaving unset ones at 0 or null, and subclasses assign the
 * protected fields directly.
 */
package app.events;

public class Event {
	protected int type;
	protected int code;
	protected Object payload;

	public Event(int eventType) {
		this.type = eventType;
	}

	public Event(int eventType, int eventCode) {
		this.type = eventType;
		this.code = eventCode;
	}

	public Event(int eventType, Object payload) {
		this.type = eventType;
		this.payload = payload;
	}

	public Event(int eventType, int eventCode, Object payload) {
		this.type = eventType;
		this.code = eventCode;
		this.payload = payload;
	}

	public int getType2() {
		return this.type;
	}

	public int getCode() {
		return this.code;
	}

	public Object getPayload() {
		return this.payload;
	}
}
