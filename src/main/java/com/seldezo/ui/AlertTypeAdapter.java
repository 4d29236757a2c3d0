/*
 * Array adapter of CharSequence items, where an item added with addPair also carries a second
 * line. Drop-down rows, and main rows when setTwoLine(true) is set, are rewritten into a title and
 * subtitle of up to three lines, ending in an ellipsis.
 */
package com.seldezo.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class AlertTypeAdapter extends ArrayAdapter<CharSequence> {

	public AlertTypeAdapter(Context context, int resource) {
		super(context, resource);
	}

	/**
	 * Pair that acts as a CharSequence through its first line only, so standard text handling sees
	 * line1. A null line1 behaves as empty text.
	 */
	static class TwoLineText implements CharSequence {
		private CharSequence line1;
		private CharSequence line2;

		public TwoLineText(CharSequence line1, CharSequence line2) {
			this.line1 = line1;
			this.line2 = line2;
		}

		public CharSequence getSecond() {
			return line2;
		}
		public CharSequence getFirst() {
			return line1;
		}

		@Override
		public char charAt(int index) {
			return line1 != null ? line1.charAt(index) : 0;
		}
		@Override
		public int length() {
			return line1 != null ? line1.length() : 0;
		}
		@Override
		public CharSequence subSequence(int start, int end) {
			return line1 != null ? line1.subSequence(start, end) : null;
		}
		@Override
		public String toString() {
			// With a null line1 this falls back to Object's default string, not to an empty one.
			return line1 != null ? line1.toString() : super.toString();
		}
	};

	public void addPair(CharSequence line1, CharSequence line2) {
		add(new TwoLineText(line1, line2));
	}

	private void applyTwoLineStyle(View view, int position) {
		if (position < 0 || position >= getCount()) {
			return;
		}
		CharSequence cs = getItem(position);
		if (!(cs instanceof TwoLineText)) {
			return;
		}
		TwoLineText pair = (TwoLineText)cs;
		CharSequence line1 = pair.getFirst();
		CharSequence line2 = pair.getSecond();
		// Both lines must be non-empty. For example, ("Sound", "") keeps the adapter's default
		// single-line text.
		if ((line1 == null) || (line1.length() <= 0) || (line2 == null) || (line2.length() <= 0)) {
			return;
		}
		// The row layout must hold a TextView with android.R.id.text1, or the row stays unchanged.
		View t = view.findViewById(android.R.id.text1);
		if (!(t instanceof TextView)) {
			return;
		}
		TextView tv = (TextView)t;
		tv.setSingleLine(false);
		tv.setMaxLines(3);
		tv.setText(ListViews.buildTitleSubtitle(tv, line1, line2));
		tv.setEllipsize(TextUtils.TruncateAt.END);
	}

	private boolean twoLine;

	public void setTwoLine(boolean value) {
		twoLine = value;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = super.getDropDownView(position, convertView, parent);
		if (view != null) {
			applyTwoLineStyle(view, position);
		}
		return view;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Main rows are styled only on request, while drop-down rows are always styled.
		if (twoLine) {
			applyTwoLineStyle(view, position);
		}
		return view;
	}
}
