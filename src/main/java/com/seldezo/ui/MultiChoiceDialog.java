package com.seldezo.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Dialog with a list of items to check; the checked array follows the list as items are tapped.
 */
public class MultiChoiceDialog extends BaseDialog {
	private final String[] items;
	private final boolean[] checked;

	public MultiChoiceDialog(String[] items, boolean[] checked) {
		super(true, true, true);
		this.items = items;
		this.checked = checked;
	}

	/**
	 * Builds the dialog with the given title; buttons can be set afterwards.
	 */
	public Dialog create(Context context, CharSequence title) {
		ListView list = new ListView(context);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, items));
		for (int i = 0; i < items.length && i < checked.length; ++i) {
			list.setItemChecked(i, checked[i]);
		}
		list.setOnItemClickListener((parent, view, position, id) -> {
			if (position < checked.length) {
				checked[position] = list.isItemChecked(position);
			}
		});
		return createDialogWithView(context, title, list, false);
	}
}
