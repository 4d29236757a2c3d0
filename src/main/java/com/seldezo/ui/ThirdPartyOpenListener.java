package com.seldezo.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.UrlHelper;

/**
 * The about screen's third-party info button: opens the configured website, tagged as coming from
 * that button, in an external viewer.
 */
public final class ThirdPartyOpenListener implements View.OnClickListener {
	public final AboutActivity activity;

	public ThirdPartyOpenListener(AboutActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(UrlHelper.buildUrl(AppGlobals.getClient().getCurrentRoster().getUrl(), "third_party_info")));
		SeldezoBaseApplication.startActivitySafely(activity, intent);
	}
}
