/*
 * Checks and requests Android runtime permissions, using one int bit per permission and mapping
 * each bit to its manifest name and back, with fallbacks that depend on the SDK level. Checks go
 * through ContextCompat with the app context from AppState; failures are logged and reported to
 * the log sink. requestPermission asks the system for every requested bit that has a name and
 * records each name in the ConfigStore. shouldShowRationale returns false for any permission whose
 * name has no entry there, so the rationale helpers depend on an earlier request.
 */
package com.seldezo.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import com.seldezo.client.core.ConfigStore;

@SuppressWarnings({"unused", "RedundantSuppression"})
public class Permissions implements com.seldezo.core.PermissionCallback
{

    public static boolean hasBackgroundLocationPermission() {
        return hasPermission(PERMISSION_ACCESS_BACKGROUND_LOCATION);
    }

    public static boolean hasCoarseLocationPermission() {
        return hasPermission(PERMISSION_ACCESS_COARSE_LOCATION);
    }

    public static boolean shouldShowCoarseLocationRationale(Activity activity) {
        return shouldShowRationale(PERMISSION_ACCESS_COARSE_LOCATION, activity);
    }

    public static boolean hasFineLocationPermission() {
        return hasPermission(PERMISSION_ACCESS_FINE_LOCATION);
    }

    public static boolean shouldShowFineLocationRationale(Activity activity) {
        return shouldShowRationale(PERMISSION_ACCESS_FINE_LOCATION, activity);
    }

    public static boolean hasCameraPermission() {
        return hasPermission(PERMISSION_CAMERA);
    }

    public static boolean shouldShowCameraRationale(Activity activity) {
        return shouldShowRationale(PERMISSION_CAMERA, activity);
    }

    // Unknown or zero flags resolve to no name and count as granted. Any exception from the check
    // is logged, sent to the log sink if one exists, and treated as not granted.
    private static boolean hasPermission(int permissionFlag) {
        String name = getPermissionName(permissionFlag);
        if (name == null) {
            return true;
        }
        Context context = AppState.getAppContext();
        LogWriter log = AppState.getActiveLogger();
        try {
            return ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED;
        }
         catch (Throwable e) {
            log.logError("(PERMISSION) Error checking the " + name, e);
            LogSink crashlytics = AppState.getLogSink();
            if (crashlytics != null) {
                crashlytics.error(e);
            }
            return false;
        }
    }

    // Returns false for unknown, granted or background-location flags, and for permissions whose
    // name has no ConfigStore entry; otherwise the answer depends on the activity check below, and
    // without an activity it is true.
    private static boolean shouldShowRationale(int permissionFlag, Activity activity) {
        String name = getPermissionName(permissionFlag);
        if (name == null || hasPermission(permissionFlag)) {
            return false;  // unknown flag or permission already granted
        }
        if (permissionFlag == PERMISSION_ACCESS_BACKGROUND_LOCATION) {
            return false;
        }
        ConfigStore config = AppState.getConfig();
        if (!config.hasEntry(name)) {
            return false; // don't show rationale if never asked before
        }
        if (activity != null)
        {
            try {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, name)) {
                    return false; // ask system whether rationale is needed if activity is available
                }
            }
            catch (Throwable e) {
                // A failing platform query is logged the same way as a failed check and answered
                // with false.
                AppState.getActiveLogger().logError("(PERMISSION) Error checking the rationale for " + permissionFlag, e);
                LogSink crashlytics = AppState.getLogSink();
                if (crashlytics != null) {
                    crashlytics.error(e);
                }
                return false;
            }
        }
        return true;
    }

    public static boolean hasContactsPermission() { return hasPermission(PERMISSION_READ_CONTACTS); }

    public static boolean hasPhoneStatePermission() { return hasPermission(PERMISSION_READ_PHONE_STATE); }

    public static boolean hasRecordAudioPermission() { return hasPermission(PERMISSION_RECORD_AUDIO); }

    public static boolean shouldShowRecordAudioRationale(Activity activity) {
        return shouldShowRationale(PERMISSION_RECORD_AUDIO, activity);
    }

    public static boolean hasStoragePermission() {
        return hasPermission(PERMISSION_WRITE_STORAGE);
    }

    public static boolean shouldShowStorageRationale(Activity activity) {
        return shouldShowRationale(PERMISSION_WRITE_STORAGE, activity);
    }

    // Tests the bits in a fixed order and returns the first match, so a combined value such as
    // CAMERA | RECORD_AUDIO (3) resolves to CAMERA; the order does not follow the bit values,
    // since READ_PHONE_NUMBERS is checked before READ_CONTACTS.
    private static String getPermissionName(int permissionFlag) {
        if ((permissionFlag & PERMISSION_CAMERA) != 0) {
            return Manifest.permission.CAMERA;
        }
        if ((permissionFlag & PERMISSION_RECORD_AUDIO) != 0) {
            return Manifest.permission.RECORD_AUDIO;
        }
        if ((permissionFlag & PERMISSION_WRITE_STORAGE) != 0) {
            return Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        if ((permissionFlag & PERMISSION_READ_PHONE_STATE) != 0) {
            return Manifest.permission.READ_PHONE_STATE;
        }
        if ((permissionFlag & PERMISSION_READ_PHONE_NUMBERS) != 0) {
            // On SDK 26 and below, the phone-number bit maps to READ_PHONE_STATE, so both phone
            // bits share that name there.
            return Build.VERSION.SDK_INT <= 26 ? Manifest.permission.READ_PHONE_STATE :
                    Manifest.permission.READ_PHONE_NUMBERS;
        }
        if ((permissionFlag & PERMISSION_READ_CONTACTS) != 0) {
            return Manifest.permission.READ_CONTACTS;
        }
        if ((permissionFlag & PERMISSION_GET_ACCOUNTS) != 0) {
            return Manifest.permission.GET_ACCOUNTS;
        }
        if ((permissionFlag & PERMISSION_ACCESS_COARSE_LOCATION) != 0) {
            return Manifest.permission.ACCESS_COARSE_LOCATION;
        }
        if ((permissionFlag & PERMISSION_ACCESS_FINE_LOCATION) != 0) {
            return Manifest.permission.ACCESS_FINE_LOCATION;
        }
        if ((permissionFlag & PERMISSION_ACCESS_BACKGROUND_LOCATION) != 0) {
            // Below SDK 29, background location falls back to the fine-location name, so checks
            // and requests for it act on fine location instead.
            return Build.VERSION.SDK_INT >= 29
                    ? Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    : Manifest.permission.ACCESS_FINE_LOCATION;
        }
        return null;
    }

    // Reverses getPermissionName, ignoring case; null or unrecognized names give 0.
    // READ_PHONE_STATE always maps to its own bit, never to READ_PHONE_NUMBERS.
    public static int getPermissionFlag(String permission) {
        if (permission == null) {
            return 0;
        }
        if (permission.equalsIgnoreCase(Manifest.permission.CAMERA)) {
            return PERMISSION_CAMERA;
        }
        if (permission.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {
            return PERMISSION_RECORD_AUDIO;
        }
        if (permission.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return PERMISSION_WRITE_STORAGE;
        }
        if (permission.equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)) {
            return PERMISSION_READ_PHONE_STATE;
        }
        if (permission.equalsIgnoreCase(Manifest.permission.READ_PHONE_NUMBERS)) {
            return PERMISSION_READ_PHONE_NUMBERS;
        }
        if (permission.equalsIgnoreCase(Manifest.permission.READ_CONTACTS)) {
            return PERMISSION_READ_CONTACTS;
        }
        if (permission.equalsIgnoreCase(Manifest.permission.GET_ACCOUNTS)) {
            return PERMISSION_GET_ACCOUNTS;
        }
        if (permission.equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return PERMISSION_ACCESS_COARSE_LOCATION;
        }
        if (permission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return PERMISSION_ACCESS_FINE_LOCATION;
        }
        // Below SDK 29, the background-location name is not recognized and gives 0.
        if (Build.VERSION.SDK_INT >= 29 && permission.equalsIgnoreCase(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            return PERMISSION_ACCESS_BACKGROUND_LOCATION;
        }
        return 0;
    }

    // Returns the requested bits that are not granted. Example: requestedFlags 3 with only the
    // camera granted gives 2. Bits that have no name, such as 1 << 10, count as granted and never
    // appear in the result.
    @Override
    public int getPermissionState(int requestedFlags) {
        int result = 0;
        for (int i = 0; i < 32; i++) {
            int flag = 1 << i;
            if ((requestedFlags & flag) == 0) {
                continue;
            }
            if (!hasPermission(flag)) {
                result |= flag;
            }
        }
        return result;
    }

    // Does nothing for 0 or when no requested bit has a name. Otherwise it sends one system
    // request with request code 1000, and the user's answer arrives through the activity's
    // permission-result callback, not through this method.
    @Override
    public void requestPermission(Activity activity, int requestedFlags) {
        if (requestedFlags == 0) {
            return;
        }
        List<String> array = null;
        for (int i = 0; i < 32; i++) {
            int flag = 1 << i;
            if ((requestedFlags & flag) == 0) {
                continue;
            }
            String permission = getPermissionName(flag);
            if (permission == null) {
                continue;
            }
            if (array == null) {
                array = new ArrayList<>();
            }
            // Names are added one per bit, so the same name can appear twice, for example fine and
            // background location below SDK 29.
            array.add(permission);
        }
        String[] permissions = null;
        if (array != null) {
            permissions = new String[array.size()];
            for (int i = 0; i < array.size(); i++) {
                permissions[i] = array.get(i);
            }
        }
        if (permissions == null) {
            return;
        }
        ActivityCompat.requestPermissions(activity, permissions, 1000);
        // Marks each name as asked before the user answers, and only on its first request;
        // shouldShowRationale returns false while that entry is missing.
        ConfigStore config = AppState.getConfig();
        for (String permission : permissions) {
            if (!config.hasEntry(permission)) {
                config.setBooleanValue(permission, true);
            }
        }
    }

    // Each constant is one bit, so flags combine with OR; getPermissionState and requestPermission
    // walk all 32 bits of such a combination.
    public static final int PERMISSION_CAMERA = 1;
    public static final int PERMISSION_RECORD_AUDIO = 1 << 1;
    public static final int PERMISSION_WRITE_STORAGE = 1 << 2;
    public static final int PERMISSION_READ_PHONE_STATE = 1 << 3;
    public static final int PERMISSION_READ_CONTACTS = 1 << 4;
    public static final int PERMISSION_GET_ACCOUNTS = 1 << 5;
    public static final int PERMISSION_ACCESS_COARSE_LOCATION = 1 << 6;
    public static final int PERMISSION_ACCESS_FINE_LOCATION = 1 << 7;
    public static final int PERMISSION_ACCESS_BACKGROUND_LOCATION = 1 << 8;
    public static final int PERMISSION_READ_PHONE_NUMBERS = 1 << 9;

    // Reports a permission result as two int flag sets: the requested bits and the denied ones.
    public interface PermissionCallback {
        void onPermissionResult(int requestedFlags, int deniedFlags);
    }
}
