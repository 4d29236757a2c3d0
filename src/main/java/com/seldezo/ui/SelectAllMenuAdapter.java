/*
 * Single-row menu for AdhocUsersActivity offering select all. getItemCount rebuilds the shared
 * items list with that one id, isItemEnabled and bindItem read it by position, and onItemSelected
 * calls AdhocUsersActivity.refreshSelection when the row is tapped. onDismissed hands the dialog
 * back to the activity.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.platform.AppGlobals;

import app.session.Counter;
import app.text2.Strings;
import app.text.TextBuilders;

import java.util.ArrayList;

class SelectAllMenuAdapter extends MenuDialog {

	final AdhocUsersActivity activity;
	/**
	 * Wrapped menu ids, read back as Counter values; cleared and refilled by each getItemCount
	 * call.
	 */
	final ArrayList items;
	SelectAllMenuAdapter(AdhocUsersActivity activity, boolean mayTap, boolean hasIcon, ArrayList items) {
		super(mayTap, hasIcon);
		this.activity = activity;
		this.items = items;
	}

	@Override
	public void onItemSelected(View view, int position) {
		if ((position < 0) || (position >= items.size())) {
			return;
		}
		int itemId = ((Counter)items.get(position)).getValue();
		if (itemId == R.id.menu_select_all) { // Select all
			AdhocUsersActivity.refreshSelection(activity);
		}
	}

	@Override
	public int getItemCount() {
		// Clearing first means repeated calls always return exactly one row.
		items.clear();

		TextBuilders.addWrappedInt(R.id.menu_select_all, items);
		return items.size();
	}

	@Override
	public boolean isItemEnabled(int position) {
		// Positions out of range, or ids other than select all, count as disabled.
		return ((position >= 0) && (position < items.size())) && (((Counter)items.get(position)).getValue() == R.id.menu_select_all);
	}

	@Override
	public void bindItem(View view, int position) {
		Strings strings = AppGlobals.getNetworkFactory();

		ImageView icon = (ImageView)view.findViewById(R.id.info_icon);
		TextView name = (TextView)view.findViewById(R.id.name_text);

		String text = null;
		if ((position >= 0) && (position < items.size())) {
			int itemId = ((Counter)items.get(position)).getValue();
			if (itemId == R.id.menu_select_all) { // Select all
				text = strings.getString("menu_select_all");
			}
		}
		name.setText(text);
		// This menu shows no icon, yet the icon's enabled state is still kept in step with the
		// row.
		icon.setVisibility(View.GONE);

		boolean enabled = isItemEnabled(position);
		icon.setEnabled(enabled);

		view.setEnabled(enabled);
	}

	@Override
	public void onDismissed() {
		activity.releaseDialog(alertDialog);
	}
}
