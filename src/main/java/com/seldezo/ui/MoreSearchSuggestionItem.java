/*
 * A list row for the "more" entry among search suggestions. createView inflates
 * search_suggestion_more when no view is supplied and sets its localized title. getViewType
 * reports 9.
 */
package com.seldezo.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.platform.App;

class MoreSearchSuggestionItem extends ContactRow {
    MoreSearchSuggestionItem(boolean showAvatar) {
        this.showAvatar = showAvatar;
    }

    @Override
    public View createView(View view, ViewGroup parent) {
        // Inflation happens only when view is null and a parent exists. With neither, null is
        // returned. A null root means the parent's layout params are not applied to the inflated
        // view.
        if (view == null && parent != null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_suggestion_more, null);
        }
        if (view != null) {
            TextView textView = view.findViewById(R.id.search_suggestion_title_more);
            if (textView != null) {
                // The title is set again on reused views as well as new ones.
                textView.setText(App.getNetworkFactory().getString("add_channel_recent_searches_more"));
            }
        }
        return view;
    }

    @Override
    public int getViewType() {
        return 9;
    }
}
