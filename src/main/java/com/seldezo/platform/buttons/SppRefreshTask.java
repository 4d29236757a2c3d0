/*
 * Runnable that installs a new SppDeviceFilter for deviceId on the ButtonBridge and logs it. Each
 * run replaces the bridge's filter with a fresh instance built from the same manager and id.
 */
package com.seldezo.platform.buttons;

import com.seldezo.core.bluetooth.ButtonBridge;
import com.seldezo.platform.AppGlobals;

public final class SppRefreshTask implements Runnable {
    public final PttButtonManager manager;
    public final ButtonBridge scanner;
    public final String deviceId;

    public SppRefreshTask(PttButtonManager manager, ButtonBridge scanner, String deviceId) {
        this.manager = manager;
        this.scanner = scanner;
        this.deviceId = deviceId;
    }

    @Override
    public final void run() {
        this.scanner.setButtonFilter(new SppDeviceFilter(this.manager, this.deviceId));
        AppGlobals.getLogger().log("(BUTTONS) Refreshed SPP devices");
    }
}
