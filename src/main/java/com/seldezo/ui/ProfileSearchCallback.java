/*
 * Turns language codes into display names and, when a values array arrives, hands it to the
 * activity's search helper and publishes it through the activity's LiveData. With no helper,
 * neither step happens.
 */
package com.seldezo.ui;

import com.seldezo.ui.pickers.LanguageFormatter;
import com.seldezo.ui.pickers.ProfileListFormatter;

class ProfileSearchCallback implements ProfileListFormatter {
    ProfileSearchCallback(ProfileActivity activity) {
        this.activity = activity;
    }

    final ProfileActivity activity;

    @Override
    public String formatValue(String code) {
        return LanguageFormatter.getLanguageName(code);
    }

    @Override
    public void sortValues(String[] items) {
        ProfileActivity activity = this.activity;
        ProfileSearchHelper searchHelper = activity.searchHelper;
        if (searchHelper == null) {
            return;
        }
        searchHelper.update(items);
        // LiveData.setValue must be called on the main thread; postValue is the off-thread form.
        activity.valuesLiveData.setValue(items);
    }
}
