/*
 * Runnable that captures every argument of one message-processing call on the client and makes
 * that single call when run, in the client's own parameter order. It holds no other state and does
 * no other work.
 */
package com.seldezo.client.core;

import app.history.AudioMessage;
import app.history.HistoryManager;
import app.roster.ChannelWithSettings;

public final class ProcessMessageTask implements Runnable
{
	@Override
	public final void run()
	{
		client.processMessage(request, header, state, time, sender, text, route, recipient);
	}

	/**
	 * Arguments are stored without checks, so nulls reach processMessage unchanged.
	 */
	public ProcessMessageTask(
		final ClientCore client,
		final SendTextTask request,
		final HistoryManager header,
		final AudioMessage state,
		final long time,
		final ChannelWithSettings sender,
		final String text,
		final Callback route,
		final ChannelWithSettings recipient) 
	{
		this.client = client;
		this.request = request;
		this.header = header;
		this.state = state;
		this.time = time;
		this.sender = sender;
		this.text = text;
		this.route = route;
		this.recipient = recipient;
	}

	public final ClientCore client;
	public final SendTextTask request;
	public final HistoryManager header;
	public final AudioMessage state;
	public final ChannelWithSettings recipient;
	public final ChannelWithSettings sender;
	public final long time;
	public final String text;
	public final Callback route;
}
