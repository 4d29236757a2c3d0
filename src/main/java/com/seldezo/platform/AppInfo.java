package com.seldezo.platform;

import android.content.Context;

import com.seldezo.ui.SeldezoBaseApplication;

public class AppInfo {
    private static String versionName = "1.0";
    private static boolean versionLoaded;

    public static String getVersionName() {
        Context context;
        // With no application context, the "1.0" default is returned and loading is retried on the
        // next call. A failed lookup still marks loading as done, keeping the default.
        if (!versionLoaded) {
            context = SeldezoBaseApplication.getInstance();
            if (context == null) {
                return versionName;
            }
            try {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Throwable ignored) {
            }
            versionLoaded = true;
        }
        return versionName;
    }

    public static boolean isAppReady() {
        try {
            return SeldezoBaseApplication.getInstance().isTablet();
        } catch (Throwable unused) {
        }
        return false;
    }
}
