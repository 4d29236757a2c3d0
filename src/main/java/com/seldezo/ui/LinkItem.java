package com.seldezo.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A list row that shows a text and carries the link its click opens (PttButtonsActivity's
 * hardware information row). It has its own view type, so its view is never handed to a button
 * row for reuse.
 */
class LinkItem implements ItemListAdapter.ListItem {
	private static final int VIEW_TYPE = 1;

	private final CharSequence text;
	private final String url;

	LinkItem(CharSequence text, String url) {
		this.text = text;
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public int getViewType() {
		return VIEW_TYPE;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public View createView(View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
		TextView textView = view.findViewById(android.R.id.text1);
		if (textView != null) {
			textView.setText(text);
		}
		return view;
	}
}
