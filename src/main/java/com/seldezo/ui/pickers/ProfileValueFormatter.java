package com.seldezo.ui.pickers;

/**
 * An object that formats string values into displayable values.
 */
public interface ProfileValueFormatter
{
	/**
	 * Format a value for display.
	 * @param value the value to be formatted
	 * @return the formatted value
	 */
	String formatValue(String value);
	
	/**
	 * Returns the text to display when no value is set.
	 * @return not set text
	 */
	String getNotSetText();
}
