package com.seldezo.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner adapter whose items are plain strings or title and description pairs. The description
 * line is shown only while two-line mode is on.
 */
public class TwoLineArrayAdapter extends ArrayAdapter<Object> {

	public static class TwoLineText {
		public final String title;
		public final String description;

		public TwoLineText(String title, String description) {
			this.title = title;
			this.description = description;
		}

		@Override
		public String toString() {
			return title != null ? title : "";
		}
	}

	private final int resource;
	private int dropDownResource;
	private boolean twoLine;

	public TwoLineArrayAdapter(Context context, int resource) {
		super(context, resource, android.R.id.text1);
		this.resource = resource;
		this.dropDownResource = resource;
	}

	public void addPair(String title, String description) {
		add(new TwoLineText(title, description));
	}

	public void setTwoLine(boolean twoLine) {
		this.twoLine = twoLine;
		notifyDataSetChanged();
	}

	@Override
	public void setDropDownViewResource(int resource) {
		super.setDropDownViewResource(resource);
		dropDownResource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView, parent, resource);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView, parent, dropDownResource);
	}

	private View bind(int position, View convertView, ViewGroup parent, int layout) {
		View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
		Object item = getItem(position);
		TextView title = view.findViewById(android.R.id.text1);
		TextView description = view.findViewById(android.R.id.text2);
		String descriptionText = item instanceof TwoLineText ? ((TwoLineText) item).description : null;
		if (title != null) {
			title.setText(item != null ? item.toString() : "");
		}
		if (description != null) {
			boolean show = twoLine && descriptionText != null && descriptionText.length() > 0;
			description.setText(show ? descriptionText : "");
			description.setVisibility(show ? View.VISIBLE : View.GONE);
		}
		return view;
	}
}
