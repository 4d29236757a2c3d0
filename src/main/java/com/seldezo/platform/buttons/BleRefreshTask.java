/*
 * Runnable that installs a new BleDeviceFilter for deviceId on the ButtonManager scanner and logs
 * it. Each run replaces the scanner's filter with a fresh instance built from the same manager and
 * id.
 */
package com.seldezo.platform.buttons;

import com.seldezo.core.bluetooth.ButtonManager;
import com.seldezo.platform.AppGlobals;

public final class BleRefreshTask implements Runnable {
    public final PttButtonManager manager;
    public final ButtonManager scanner;
    public final String deviceId;

    public BleRefreshTask(PttButtonManager manager, ButtonManager scanner, String deviceId) {
        this.manager = manager;
        this.scanner = scanner;
        this.deviceId = deviceId;
    }

    @Override
    public final void run() {
        this.scanner.setFilter(new BleDeviceFilter(this.manager, this.deviceId));
        AppGlobals.getLogger().log("(BUTTONS) Refreshed BLE devices");
    }
}
