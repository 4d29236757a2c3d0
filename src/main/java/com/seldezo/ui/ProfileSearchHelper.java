package com.seldezo.ui;

import android.widget.TextView;

import com.seldezo.ui.pickers.ProfileValueFormatter;

/**
 * Shows the chosen values of a profile list (such as languages) in a text view, formatted for
 * display, or the formatter's not-set text when there are none.
 */
public class ProfileSearchHelper {
	private final TextView view;
	private final ProfileValueFormatter formatter;
	private String[] values;

	public ProfileSearchHelper(TextView view, ProfileValueFormatter formatter) {
		this.view = view;
		this.formatter = formatter;
		update(null);
	}

	public String[] getValues() {
		return values;
	}

	public void update(String[] values) {
		this.values = values;
		view.setText(format(values, formatter));
	}

	static String format(String[] values, ProfileValueFormatter formatter) {
		if (values == null || values.length == 0) {
			return formatter.getNotSetText();
		}
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(formatter.formatValue(value));
		}
		return sb.toString();
	}
}
