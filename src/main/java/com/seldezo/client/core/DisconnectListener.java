/*
 * Reacts to state changes of the connection that carries an outgoing voice message.
 */
package com.seldezo.client.core;

import com.seldezo.client.core.incoming.StateListener;

public final class DisconnectListener implements StateListener {
	@Override
	public final void onStateChanged(boolean state, boolean errorState) {
		MessageManager m = this.session;
		OutgoingVoiceMessage s = this.task;
		// A false state fails the message, with code 5 when errorState is set and 0 otherwise; a
		// true state posts onOutgoingEnded through the message's postTask.
		if (!state) {
			m.failOutgoing(s, errorState ? 5 : 0);
		} else {
			s.postTask(() -> m.onOutgoingEnded(s));
		}

	}

	public DisconnectListener(MessageManager session, OutgoingVoiceMessage task) {
		this.session = session;
		this.task = task;
	}

	public final MessageManager session;
	public final OutgoingVoiceMessage task;
}
