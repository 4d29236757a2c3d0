package com.seldezo.ui.locationtracking

import androidx.lifecycle.Observer

/*
 * Changes the activity title when the View Model changes its value.
 * @param activity A parent activity.
 */
internal class TitleObserver(private val activity: LocationTrackingActivity) : Observer<String?> {
    override fun onChanged(title: String?) {
        // A null value is passed through rather than skipped.
        activity.title = title
    }
}
