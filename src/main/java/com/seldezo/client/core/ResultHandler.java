package com.seldezo.client.core;

import com.seldezo.client.core.analytics.Analytics;
import com.seldezo.client.core.analytics.SessionVerification;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Kotlin callback adapter; the argument must be a SessionVerification or the cast throws.
 */
public final class ResultHandler implements Function1
{
	@Override
	public final Object invoke(Object e)
	{
		final SessionVerification result = (SessionVerification)e;
		client.runWhenReady(() -> client.dispatchToOwner(result, analytics));
		// A Kotlin function with no result must still return Unit.
		return Unit.INSTANCE;
	}

	public ResultHandler(ClientCore client, Analytics analytics) 
	{
		this.client = client;
		this.analytics = analytics;
	}

	public final Analytics analytics;
	public final ClientCore client;
}
