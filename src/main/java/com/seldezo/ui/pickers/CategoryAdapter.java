package com.seldezo.ui.pickers;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter of channel category names; each position stands for a category index.
 */
public class CategoryAdapter extends ArrayAdapter<String> {
	private final int[] categoryIndexes;

	public CategoryAdapter(Context context, int resource, String[] names, int[] categoryIndexes) {
		super(context, resource, names);
		this.categoryIndexes = categoryIndexes;
	}

	/**
	 * Returns the category index shown at the position, or -1 when the position holds none.
	 */
	public int getCategoryIndex(int position) {
		return position >= 0 && position < categoryIndexes.length ? categoryIndexes[position] : -1;
	}
}
