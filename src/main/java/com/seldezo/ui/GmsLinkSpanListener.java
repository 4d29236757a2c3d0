/*
 * Clickable-span handler that sends the user to Google Play services. It tries to open its Play
 * Store details page in the Play Store app from the visible activity; if that cannot start, it
 * opens the system app settings for that package instead. Nothing happens when no activity is
 * visible.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

public final class GmsLinkSpanListener implements Clickify.Span.OnSpanClickHandler {
    public static final GmsLinkSpanListener INSTANCE = new GmsLinkSpanListener();

    private GmsLinkSpanListener() {
    }

    @Override
    public final void onSpanClick(String str, View view) {
        SeldezoActivity visibleActivity = SeldezoActivity.getVisibleActivity();
        if (visibleActivity != null) {
            boolean activitySafely = false;
            Intent intent;
            // If building the intent throws, the intent stays null, which leads straight to the
            // settings fallback.
            try {
                intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.google.android.gms"));
                intent.setPackage("com.android.vending");
            } catch (Throwable unused) {
                intent = null;
            }
            if (intent != null) {
                activitySafely = SeldezoBaseApplication.startActivitySafely(visibleActivity, intent);
            }
            if (!activitySafely) {
                ListViews.openAppSettingsForPackage(visibleActivity, "com.google.android.gms");
            }
        }
    }
}
