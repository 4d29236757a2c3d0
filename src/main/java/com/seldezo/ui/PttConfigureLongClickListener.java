/*
 * On a long press, opens PttButtonConfigureActivity for the default button, passing its id as the
 * "buttonId" extra, and returns true so the press is consumed and no click follows.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.view.View;

import com.seldezo.platform.AppGlobals;

public final class PttConfigureLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;

    public PttConfigureLongClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean onLongClick(View view) {
        MainActivity mainActivity = this.activity;
        Intent intent = new Intent(mainActivity, PttButtonConfigureActivity.class);
        intent.putExtra("buttonId", AppGlobals.getPttButtons().getDefaultKey().getId());
        mainActivity.startActivity(intent);
        return true;
    }
}
