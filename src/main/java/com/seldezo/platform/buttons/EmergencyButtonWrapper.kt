/*
 * Wraps a hardware PTT button so it is treated as an emergency button. The wrapper takes the
 * wrapped button's id, name, mode and background flag, and reports the Emergency source type. It
 * always matches the current key and uses the default sort. create returns a wrapper only for a
 * HardwarePttButton on a non-null channel whose hasPermissionTwo is false, and only when
 * shouldWrap accepts it. shouldWrap tries a series of device-specific rules in order and returns
 * true at the first one that matches.
 */
package com.seldezo.platform.buttons

import android.os.Build
import androidx.annotation.CallSuper
import app.roster.ChannelWithSettings
import com.seldezo.client.core.Contact
import com.seldezo.platform.DeviceInfo
import com.seldezo.pttbuttons.ButtonSourceType

class EmergencyButtonWrapper : HardwarePttButton {
    private val buttonType: ButtonSourceType = ButtonSourceType.Emergency
    val wrapped: HardwarePttButton

    constructor(hardwareButton: HardwarePttButton) : super(hardwareButton.id, hardwareButton.name, hardwareButton.mode, hardwareButton.isHandleInBackground) {
        wrapped = hardwareButton
    }

    override val type: ButtonSourceType
        get() = buttonType

    override fun matchesCurrentKey(): Boolean {
        return true
    }

    override fun isDefaultSort(): Boolean {
        return true
    }

    override fun isHidden(flags: Int): Boolean {
        // Hidden only when flags is exactly 0; any set bit keeps it visible.
        return flags == 0
    }

    companion object ButtonWrapperFactory {

        /**
         * Returns an emergency wrapper for a qualifying hardware button, or null.
         */
        fun create(button: Contact, channel: ChannelWithSettings?): EmergencyButtonWrapper? {
            if (button is HardwarePttButton
                    && channel != null
                    && !channel.hasPermissionTwo()) {
                val hardwareButton: HardwarePttButton = button
                if (shouldWrap(hardwareButton)) {
                    return EmergencyButtonWrapper(hardwareButton)
                }
            }
            return null
        }

        /**
         * Each branch tests the key code against one device family's rule, and most also need a
         * brand or device check, so the same code can qualify on one device and not on another.
         * Example: keyCode 5002 qualifies on any device, while 5001 qualifies only when
         * S700Detector.isS700A is true.
         */
        fun shouldWrap(button: HardwarePttButton?): Boolean {
            if (button == null) {
                return false
            }
            if (button.getIsEmergency()) {
                return true
            }
            if (DeviceInfo.isQualcommDevice() && button.keyCode == pttKeyCodeForDevice()) {
                return true
            }
            if (DeviceKeys.isKyocera && button.keyCode == DeviceKeys.cameraKeyCode) {
                return true
            }
            if (button.keyCode == 5002) {
                return true
            }
            if (S700Detector.isS700A && button.keyCode == 5001) {
                return true
            }
            if (TeloKeys.matchesButton(button)) {
                return true
            }

            if (Build.BRAND == "Inrico" && button.keyCode == 231) {
                return true
            }

            if (RuggearButtonHandler.isEnabled && button.keyCode == 1079) {
                return true
            }

            if (ApolloPttButtons.isEnabled && button.keyCode == 902) {
                return true
            }

            if (IsafeKeys.isSosKey(button.keyCode)) {
                return true
            }

            if (isSamsungPttButton(button)) {
                return true
            }

            return false
        }
    }

    @CallSuper
    override fun equals(other: Any?): Boolean {
        return other is EmergencyButtonWrapper && super.equals(other)
    }
}
