/*
 * A broadcast receiver that finishes its activity without a window animation when the finish
 * action arrives. It does this only while the activity reports hasDialog().
 */
package com.seldezo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanrinex.pocid.R;

class SeldezoActivityCloseReceiver extends BroadcastReceiver {
    final SeldezoActivityBase activity;

    SeldezoActivityCloseReceiver(SeldezoActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The action match ignores case, and a null action never matches, so such broadcasts are
        // ignored.
        if (!SeldezoActivityBase.getFinishAction().equalsIgnoreCase(action)) {
            return;
        }
        if (!activity.hasDialog()) {
            return;
        }
        // Window animations are switched off before finish(), so the activity closes with no
        // transition.
        activity.getWindow().setWindowAnimations(R.style.AnimationNone);
        activity.finish();
    }
}
