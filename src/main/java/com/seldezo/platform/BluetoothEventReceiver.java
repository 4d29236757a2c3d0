/*
 * Turns Bluetooth system broadcasts into work for a BluetoothHeadsetController: adapter on or off,
 * device ACL connect or disconnect, and A2DP connection changes. Adapter and device events are not
 * handled inline. They are posted as task objects to the application instance, and each task holds
 * this receiver so it can reach the controller when it runs. A2DP changes instead set the
 * controller's headsetOnly flag and call probeA2dp directly.
 */
package com.seldezo.platform;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldezo.client.core.LogKt;
import com.seldezo.ui.SeldezoBaseApplication;

class BluetoothEventReceiver extends BroadcastReceiver {
    /**
     * Controller that the posted tasks reach through this receiver, and that the A2DP branch
     * updates directly.
     */
    final BluetoothHeadsetController manager;

    BluetoothEventReceiver(BluetoothHeadsetController manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device;
        String action = intent.getAction();
        if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
            // A missing extra defaults to Integer.MIN_VALUE and matches no case. Only STATE_OFF
            // and STATE_ON post a task; all other states are ignored.
            switch (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE)) {
                case BluetoothAdapter.STATE_OFF: {
                    SeldezoBaseApplication.getInstance().post(new BluetoothOffTask(this));
                    return;
                }
                case BluetoothAdapter.STATE_ON: {
                    SeldezoBaseApplication.getInstance().post(new BluetoothOnTask(this));
                    return;
                }
            }
            // Adapter-state broadcasts end here whether or not a task was posted, so they never
            // fall into the device branches below.
            return;
        }
        if ("android.bluetooth.device.action.ACL_CONNECTED".equals(action)) {
            // A missing extra, or one that is not a BluetoothDevice, is ignored, so nothing is
            // logged or posted.
            Object extra = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            if (extra instanceof BluetoothDevice) {
                device = (BluetoothDevice) extra;
                LogKt.logVerbose("(AUDIO) Bluetooth device available " + device);
                // The task captures this device, so the connect handling acts on the device from
                // this broadcast even though it runs later through the application.
                SeldezoBaseApplication.getInstance().postDelayed(new BluetoothConnectTask(this, device), 0);
            }
        } else if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
            Object extra = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            if (extra instanceof BluetoothDevice) {
                device = (BluetoothDevice) extra;
                LogKt.logVerbose("(AUDIO) Bluetooth device unavailable " + device);
                // Disconnects mirror connects, but post a DeviceRemovalTask for the departing
                // device.
                SeldezoBaseApplication.getInstance().postDelayed(new DeviceRemovalTask(this, device), 0);
            }
        } else if ("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED".equals(action) && this.manager.headset != null) {
            this.manager.headsetOnly = true;
            this.manager.probeA2dp();
        }
    }

}
