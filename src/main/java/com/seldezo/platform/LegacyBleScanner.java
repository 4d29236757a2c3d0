/*
 * BLE scanner for API 18 and up that fills BluetoothButtonManager's startPlatformScan and
 * stopPlatformScan hooks with the deprecated BluetoothAdapter startLeScan and stopLeScan. Each
 * advertisement record is parsed for service UUIDs, which are wrapped as BluetoothGattService
 * objects and passed to onScanResult along with the device and RSSI.
 */
package com.seldezo.platform;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.seldezo.client.core.PttButtonManager;
import com.seldezo.core.bluetooth.BleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@TargetApi(18)
class LegacyBleScanner extends BluetoothButtonManager {

    /**
     * One callback instance is kept because stopLeScan must receive the same object that
     * startLeScan registered.
     */
    private final LegacyScanCallback callback = new LegacyScanCallback();

    LegacyBleScanner(final Context context, final PttButtonManager owner) {
        super(context, owner);
    }

    @Override
    protected void startPlatformScan() {
        @SuppressWarnings("deprecation")
        BluetoothAdapter adapter = getAdapter();
        // Without an adapter, starting or stopping a scan does nothing.
        if (adapter == null) {
            return;
        }
        adapter.startLeScan(callback);
    }

    @Override
    protected void stopPlatformScan() {
        @SuppressWarnings("deprecation")
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        adapter.stopLeScan(callback);
    }

    private class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            if (device == null) {
                return;
            }
            ArrayList<BluetoothGattService> services = null;

            if (scanRecord != null) {
                BleUtils.AdvertisementData data = BleUtils.parseAdvertisement(scanRecord);
                if (data != null) {
                    List<UUID> uuids = data.getUuids();
                    // services stays null, not an empty list, when the record is missing, fails to
                    // parse or carries no UUIDs.
                    if (uuids != null && !uuids.isEmpty()) {
                        services = new ArrayList<>();
                        for (UUID uuid : uuids) {
                            // Service type 0 is BluetoothGattService.SERVICE_TYPE_PRIMARY.
                            services.add(new BluetoothGattService(uuid, 0));
                        }
                    }
                }
            }

            LegacyBleScanner.this.onScanResult(device, rssi, services);
        }
    }
}
