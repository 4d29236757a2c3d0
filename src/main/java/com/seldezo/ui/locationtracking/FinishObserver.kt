package com.seldezo.ui.locationtracking

import androidx.lifecycle.Observer

/*
 * Finishes the activity when the View Model changes its value to true.
 * @param activity A parent activity.
 */
internal class FinishObserver(private val activity: LocationTrackingActivity) : Observer<Boolean?> {
    override fun onChanged(finished: Boolean?) {
        // Null and false are both ignored; only true finishes.
        if (true == finished) {
            activity.finish()
        }
    }
}
