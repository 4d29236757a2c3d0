/*
 * Event carrying an error code, a detail string and a message; the three-argument constructor
 * fixes the event type at 4, while the other lets the caller pick it. The code lives in the
 * inherited code field, so getErrorCode and getCode return the same value.
 */
package app.events;

import app.text.TextBuilders;

public class ErrorEvent extends Event {
	private String detail;
	private String message;

	public ErrorEvent(int errorCode, String detail, String message) {
		this(4, errorCode, detail, message);
	}

	public ErrorEvent(int eventType, int errorCode, String detail, String message) {
		super(eventType);
		this.code = errorCode;
		this.message = message;
		this.detail = detail;
	}

	public int getErrorCode() {
		return this.code;
	}

	public String getMessage() {
		return this.message;
	}

	public String getDetail() {
		return this.detail;
	}

	@Override
	public String toString() {
		// The detail string is left out of the text form; only code and message appear.
		return TextBuilders.newBuilderWith("ErrorEvent (").append(this.code).append("): ").append(this.message).toString();
	}
}
