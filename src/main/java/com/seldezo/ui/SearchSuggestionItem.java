/*
 * A search-suggestion row that holds a title and whether the suggestion is recent or popular.
 * createView inflates search_suggestion when needed and writes the title into it. getViewType
 * reports 8, which keeps these rows apart from the "more" row's type 9.
 */
package com.seldezo.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrinex.pocid.R;

class SearchSuggestionItem extends ContactRow {
    enum SuggestionType {
        RECENT,
        POPULAR
    }

    SearchSuggestionItem(String title, boolean mesh, SuggestionType type) {
        this.title = title;
        // The mesh argument is stored in the inherited showAvatar field.
        showAvatar = mesh;
        this.type = type;
    }

    @Override
    public View createView(View view, ViewGroup parent) {
        if (view == null && parent != null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_suggestion, null);
        }

        if (view != null) {
            TextView textView = view.findViewById(R.id.search_suggestion_title);
            if (textView != null) {
                // The title is written on every call, so a reused view never keeps an earlier
                // suggestion's text.
                textView.setText(title);
            }
        }

        return view;
    }

    public String getTitle() {
        return title;
    }

    public SuggestionType getSuggestionType() {
        return type;
    }

    @Override
    public int getViewType() {
        return 8;
    }

    private final String title;
    private final SuggestionType type;
}
