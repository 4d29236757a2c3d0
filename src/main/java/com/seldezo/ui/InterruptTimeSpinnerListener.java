package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

import app.cache.ChannelInfo;

import com.seldezo.ui.pickers.TimeoutChoices;

class InterruptTimeSpinnerListener implements AdapterView.OnItemSelectedListener {
    final ProfileActivity activity;

    InterruptTimeSpinnerListener(ProfileActivity profileActivity) {
        this.activity = profileActivity;
    }

    /**
     * Applies only to channel profiles. The spinner index is mapped to a timeout value, and a
     * negative value leaves the admin interrupt time unchanged.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if (this.activity.profile instanceof ChannelInfo) {
            position = ((TimeoutChoices) ProfileActivity.timeoutChoices).valueAt(position);
            if (position > -1) {
                ((ChannelInfo) this.activity.profile).setAdminInterruptTime(position);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
