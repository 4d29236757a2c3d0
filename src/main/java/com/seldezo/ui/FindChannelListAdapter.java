/*
 * Menu adapter for the find-channel screen that renders entries from a shared list of Counter
 * items and acts on selections. The only recognised entry has the delete-all-recent-searches menu
 * id as its value. bindItem shows it with a localized label and a clear icon, and selecting it
 * clears the activity's recent searches. Other entries bind with no text and a hidden icon, and do
 * nothing when selected.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.core.cache.IconHelper;

import app.session.Counter;
import app.text2.Strings;

import java.util.ArrayList;

class FindChannelListAdapter extends ContextMenu {
    final FindChannelActivity activity;
    final ArrayList items;
    final Strings localizer;

    @Override
    public void onItemSelected(View v, int index) {
        if (index >= 0) {
            if (index <= this.items.size()) {
                Counter menuItem = (Counter)this.items.get(index);
                if (menuItem.getValue() == R.id.menu_delete_all_recent_searches) {
                    FindChannelActivity.clearRecentSearches(this.activity);
                }

            }
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void bindItem(View row, int index) {
        ImageView imageView = (ImageView) row.findViewById(R.id.info_icon);
        TextView textView = (TextView) row.findViewById(R.id.name_text);
        String text = null;
        String iconName = null;
        // Indices outside the list bind as an empty row.
        if (index >= 0 && index < this.items.size()) {
            Counter menuItem = (Counter)this.items.get(index);
            if (menuItem.getValue() == R.id.menu_delete_all_recent_searches) {
                text = this.localizer.getString("menu_delete_all_recent_searches");
                iconName = "ic_clear_text";
            }
        }

        textView.setText(text);
        // The icon is hidden when no icon name was chosen. The row and icon are re-enabled on
        // every bind, so reused rows do not keep a disabled state.
        imageView.setVisibility(iconName != null ? View.VISIBLE : View.GONE);
        IconHelper.setImageIcon(imageView, iconName);
        imageView.setEnabled(true);
        row.setEnabled(true);
    }

    FindChannelListAdapter(FindChannelActivity activity, boolean iconsVisible, boolean compact, ArrayList items, Strings localizer) {
        super(iconsVisible, compact);
        this.activity = activity;
        this.items = items;
        this.localizer = localizer;
    }
}
