package com.seldezo.ui;

import app.events.Event;

public interface ItemActions
{
	public void setText2(String text);

	public void setData(Event data);

	public void reset();
	
	public void onShown();

	public void close2();

	public void refresh();

	public void setActive2(boolean value);
}
