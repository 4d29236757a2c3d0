/*
 * Renders a list section header. createView reuses the given view or inflates the configured
 * layout, falling back to R.layout.section when layoutId isn't positive, and fills separator_text
 * with the normalized title and subtitle. The sort key is the order set through setSortOrder2, and
 * the sort time is the lowest long value.
 */
package com.seldezo.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrinex.pocid.R;

import app.session.StringUtils;

class SectionItem extends ContactRow {
    private final boolean enabled;
    private final int layoutId;
    private int sortOrder;
    private final String subtitle3;
    private final String title;

    SectionItem(String title, String subtitle, boolean enabled, int layoutId, boolean showAvatar) {
        this.title = title;
        this.subtitle3 = subtitle;
        this.enabled = enabled;
        this.layoutId = layoutId;
        this.showAvatar = showAvatar;
    }

    @Override
    public View createView(View view, ViewGroup viewGroup) {
        boolean isLandscape = SeldezoBaseApplication.isLandscape();
        // A new view needs a parent to get an inflater from; without one null is returned.
        if (view == null) {
            if (viewGroup == null) {
                return null;
            }
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            if (inflater == null) {
                return null;
            }
            if (this.layoutId > 0) {
                view = inflater.inflate(this.layoutId, null);
            } else {
                view = inflater.inflate(R.layout.section, null);
            }
        }
        if (view == null) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        TextView textView = (TextView) view.findViewById(R.id.separator_text);
        String normalizeText = StringUtils.normalizeText(this.title, true);
        if (normalizeText == null) {
            normalizeText = "";
        }
        String normalizeText2 = StringUtils.normalizeText(this.subtitle3, true);
        if (normalizeText2 == null) {
            normalizeText2 = "";
        }
        // The separator appears only if both parts are non-empty: ". " in landscape and a line
        // break otherwise. Title "Team" with subtitle "3 online" gives "Team. 3 online" in
        // landscape. A null from normalizeText counts as empty.
        if (normalizeText.length() > 0 || normalizeText2.length() > 0) {
            stringBuilder.append(normalizeText);
            if (normalizeText2.length() > 0) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(isLandscape ? ". " : "\n");
                }
                stringBuilder.append(normalizeText2);
            }
        }
        if (textView != null) {
            textView.setText(stringBuilder.subSequence(0, stringBuilder.length()));
        }
        return view;
    }

    @Override
    public int getViewType() {
        return 0;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    public void setSortOrder2(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public long getSortKey() {
        return (long) this.sortOrder;
    }

    @Override
    public long getSortTime() {
        // Long.MIN_VALUE is the lowest possible time, so no item can have an earlier one.
        return Long.MIN_VALUE;
    }
}
