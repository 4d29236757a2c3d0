package com.seldezo.ui;

import app.events.Event;

/**
 * Application listener that gets each event through onEvent, with a callback for each client
 * state change. Unused ItemActions members do nothing.
 */
public interface ClientEventListener extends ItemActions
{
	void onEvent(Event event);

	void onNetworkChanged(boolean connected);

	void onContactsLoaded();

	void onSignedIn();

	void onUiRefresh();

	void onSignedOut();

	void onStatusMessage(String message);

	@Override
	default void setData(Event data)
	{
		onEvent(data);
	}

	@Override
	default void setText2(String text)
	{
		ItemActionsHelper.setItemText(this, text);
	}

	@Override
	default void reset()
	{
		ItemActionsHelper.selectItem(this);
	}

	@Override
	default void onShown()
	{
		ItemActionsHelper.resetItem(this);
	}

	@Override
	default void close2()
	{
		ItemActionsHelper.clickItem(this);
	}

	@Override
	default void refresh()
	{
		ItemActionsHelper.refreshItem(this);
	}

	@Override
	default void setActive2(boolean value)
	{
		ItemActionsHelper.setItemFlag(this, value);
	}
}
