package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

import app.cache.ChannelInfo;

import com.seldezo.ui.pickers.CategoryAdapter;

class CategorySpinnerListener implements AdapterView.OnItemSelectedListener {
    CategorySpinnerListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Only channel profiles have a category, so selections on other profiles are ignored.
        if (!(activity.profileData instanceof ChannelInfo)) {
            return;
        }
        int index = ((CategoryAdapter)ProfileActivity.categoryAdapter).getCategoryIndex(pos);
        // A negative index means the position maps to no category, and the profile is left
        // unchanged.
        if (index <= -1) {
            return;
        }
        ((ChannelInfo)activity.profileData).setType(index);
        // Category index 3 hides the category view, and every other index shows it.
        activity.categoryView.setVisibility(index == 3 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent){
    }

    final ProfileActivity activity;
}
