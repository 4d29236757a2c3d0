package com.seldezo.ui.pickers;

/**
 * An object that formats string values into displayable values.
 */
public interface ProfileListFormatter
{
	/**
	 * Format a value for display.
	 * @param value the value to be formatted
	 * @return the formatted value
	 */
	String formatValue(String value);

	/**
	 * Sorts the given values.
	 * @param values a list of strings to be sorted
	 */
	void sortValues(String[] values);
}
