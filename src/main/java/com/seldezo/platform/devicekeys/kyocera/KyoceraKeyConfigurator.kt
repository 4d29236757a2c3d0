/*
 * Assigns the device's PTT and camera keys to this app on Kyocera devices and does nothing on
 * other devices. When the PTTKEYAPI system feature exists, it sends one assignkey broadcast naming
 * this package and stops. Otherwise it tries the ProgrammableKeySettings SDK; if that throws
 * anything, it falls back to MdmPolicyManager. Each failure is logged instead of propagated, so
 * configureKeys never throws from these SDK calls.
 */
package com.seldezo.platform.devicekeys.kyocera

import android.content.ComponentName
import android.content.Intent
import com.kyocera.mdm.MdmPolicyManager
import com.kyocera.mdm.ProgrammableKeySettings
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.DeviceInfo
import com.seldezo.platform.buttons.DeviceKeys
import com.seldezo.ui.PttButtonReceiver

class KyoceraKeyConfigurator {
    fun configureKeys() {
        if (!DeviceKeys.isKyocera) {
            return
        }
        if (AppGlobals.getAppContext().packageManager.hasSystemFeature("com.kyocera.PTTKEYAPI")) {
            val intent = Intent("com.kyocera.intent.action.assignkey")
            intent.putExtra("android.intent.extra.PACKAGE_NAME", DeviceInfo.getPackageName2())
            intent.putExtra("assignKeyPtt", "Kyocera")
            intent.putExtra("assignKeyCamera", "Kyocera")
            AppGlobals.getAppContext().sendBroadcast(intent)
            return
        }
        // Catching Throwable rather than Exception also covers Errors, such as an SDK class that
        // cannot be loaded on this device.
        try {
            val settings = ProgrammableKeySettings()
            settings.setAssignePttApp(DeviceInfo.getPackageName2(), "com.kyocera.android.intent.action.PTT_BUTTON", true)
            settings.setCustomCameraKeyIntentEnabled(true)
        } catch (th: Throwable) {
            AppGlobals.getCoreSettings().logError("(KYOCERA) Unable to initialize Kyocera SDK using programmable key settings", th)
            // Fall back to the older MDM API
            try {
                // The MDM route binds the key to the PttButtonReceiver component and uses a
                // different action string from the SDK route above.
                val name = ComponentName(AppGlobals.getAppContext(), PttButtonReceiver::class.java)
                MdmPolicyManager().setAssignePttApp(name, DeviceInfo.getPackageName2(), "com.kyocera.intent.action.PTT_BUTTON")
            } catch (th2: Throwable) {
                AppGlobals.getCoreSettings().logError("(KYOCERA) Unable to initialize Kyocera SDK using mdm policy manager", th2)
            }
        }
    }
}
