package com.seldezo.ui;

/**
 * Default bodies of ClientEventListener's state callbacks: a listener that has no use for a
 * callback hands it here, and nothing happens.
 */
public final class ClientEventListenerDefaults
{
	private ClientEventListenerDefaults()
	{
	}

	public static void onNetworkChanged(ClientEventListener listener, boolean connected)
	{
	}

	public static void onContactsLoaded(ClientEventListener listener)
	{
	}

	public static void onSignedIn(ClientEventListener listener)
	{
	}

	public static void onUiRefresh(ClientEventListener listener)
	{
	}

	public static void onSignedOut(ClientEventListener listener)
	{
	}

	public static void onStatusMessage(ClientEventListener listener, String message)
	{
	}
}
