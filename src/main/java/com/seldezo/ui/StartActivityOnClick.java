package com.seldezo.ui;

import android.content.Intent;
import android.view.View;

/**
 * Click listener that launches the intent given at construction from the profile activity, reusing
 * the same Intent object on every click.
 */
public final class StartActivityOnClick implements View.OnClickListener {
    public StartActivityOnClick(ProfileActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void onClick(View view) {
        this.activity.startActivity(this.intent);
    }

    public final ProfileActivity activity;
    public final Intent intent;
}
