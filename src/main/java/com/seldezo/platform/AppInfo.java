package com.seldezo.platform;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.seldezo.ui.SeldezoBaseApplication;

public class AppInfo {
    private static String versionName = "1.0";
    private static boolean versionLoaded;

    private final String packageName;
    private final Context context;

    /**
     * The application named by packageName, looked up through context.
     */
    public AppInfo(String packageName, Context context) {
        this.packageName = packageName;
        this.context = context;
    }

    /**
     * The application's label; the package name when it can't be read.
     */
    public String getTitle() {
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (Throwable ignored) {
        }
        return packageName;
    }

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

    /**
     * A build that is not debuggable is a production build. With no application context yet, the
     * build counts as production.
     */
    public static boolean isProductionMode() {
        Context context = SeldezoBaseApplication.getInstance();
        return (context == null) || ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0);
    }

    private static Boolean customBuild;

    /**
     * A custom (OEM) build ships its own network configuration: the bundled servers.config asset
     * that ServerConfig accepts as its built-in config. Worked out once.
     */
    public static synchronized boolean isCustomBuild() {
        if (customBuild == null) {
            customBuild = new ServerConfig().isOwner();
        }
        return customBuild;
    }

    /**
     * A custom build is locked to its one network, so its accounts carry no network URL.
     */
    public static boolean isSingleNetworkApp() {
        return isCustomBuild();
    }

    public static boolean isAppReady() {
        try {
            return SeldezoBaseApplication.getInstance().isTablet();
        } catch (Throwable unused) {
        }
        return false;
    }
}
