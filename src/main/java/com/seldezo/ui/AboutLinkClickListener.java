/*
 * Opens the current roster's about page: each click builds an ACTION_VIEW intent whose data is the
 * URL that UrlHelper builds from the roster URL and the path "about", then starts it from the
 * about activity.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.UrlHelper;

public final class AboutLinkClickListener implements View.OnClickListener {
    public final AboutActivity activity;

    public AboutLinkClickListener(AboutActivity aboutActivity) {
        this.activity = aboutActivity;
    }

    @Override
    public final void onClick(View view) {
        AboutActivity aboutActivity = this.activity;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(UrlHelper.buildUrl(AppGlobals.getClient().getCurrentRoster().getUrl(), "about")));
        aboutActivity.startActivity(intent);
    }
}
