package com.seldezo.ui.pickers;

/**
 * A fixed list of choices, each with a value, a title and an optional description.
 */
public interface ChoiceList
{
	/**
	 * Returns the number of levels associated with this control.
	 * @return the number of levels allocated for this slider
	 */
	int getCount();

	/**
	 * Returns the data value associated with the given level (e.g., the timeout setting in milliseconds).
	 * @param level the level (index of the stored values)
	 * @return the value at the given level
	 */
	int valueAt(int level);

	/**
	 * Returns the index associated with the given value.
	 * @param value the value to search (e.g., timeout)
	 * @return the matching index
	 */
	int positionForValue(int value);

	/**
	 * Returns the title of the given level.
	 * @param value the level (index of the stored values)
	 * @return the title or null
	 */
	CharSequence getTitle(int value);

	/**
	 * Returns additional text for the given level.
	 * @param value the level (index of the stored values)
	 * @return the description or null
	 */
	CharSequence getDescription(int value);
}
