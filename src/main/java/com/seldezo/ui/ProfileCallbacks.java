/*
 * Formatter for the profile's category picker. Values are displayed as category names from
 * CategoryFormatter. sortValues stores the given array as the categories of a ChannelInfo profile
 * and pushes it into the picker, and does nothing for other profile types.
 */
package com.seldezo.ui;

import app.cache.ChannelInfo;

import com.seldezo.ui.pickers.CategoryFormatter;
import com.seldezo.ui.pickers.ProfileListFormatter;

class ProfileCallbacks
implements ProfileListFormatter {
    final ProfileActivity activity;

    ProfileCallbacks(ProfileActivity profileActivity) {
        this.activity = profileActivity;
    }

    @Override
    public String formatValue(String string2) {
        return CategoryFormatter.getCategoryName(string2);
    }

    @Override
    public void sortValues(String[] arrstring) {
        ProfileActivity profileActivity = this.activity;
        if (profileActivity.profile instanceof ChannelInfo) {
            ((ChannelInfo)profileActivity.profile).setCategories(arrstring);
            profileActivity.categoryPicker.setValue(arrstring);
        }
    }
}
