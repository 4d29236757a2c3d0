/*
 * BLE scanner for API 21 and up that fills BluetoothButtonManager's startPlatformScan and
 * stopPlatformScan hooks using BluetoothLeScanner. Scans run in low-latency mode with an empty
 * filter list, so every advertising device is reported. Single and batched results both go through
 * handleScanResult, which turns the advertised service UUIDs into BluetoothGattService objects and
 * passes them with the device and RSSI to onScanResult. Scan failures are logged by name and also
 * passed to CrashReporter.
 */
package com.seldezo.platform;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import com.seldezo.client.core.LogKt;
import com.seldezo.client.core.PttButtonManager;

import app.session.CrashReporter;

import java.util.ArrayList;
import java.util.List;

@TargetApi(21)
class ModernBleScanner extends BluetoothButtonManager {

    /**
     * stopScan has to receive the same callback instance that startScan registered.
     */
    private final ScanResultCallback callback = new ScanResultCallback();
    private final List<ScanFilter> filters = new ArrayList<>();
    /**
     * Low-latency mode finds devices fastest at the cost of higher battery use.
     */
    private final ScanSettings settings2 = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build();

    ModernBleScanner(final Context context, final PttButtonManager owner) {
        super(context, owner);
    }

    @Override
    protected void startPlatformScan() {
        BluetoothAdapter adapter = getAdapter();
        // getBluetoothLeScanner returns null while Bluetooth is off, and then start and stop both
        // do nothing.
        BluetoothLeScanner scanner = (adapter == null) ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        try {
            // startScan can throw, for example without scan permission or while the adapter is
            // turning off; the error is logged and scanning simply doesn't start.
            scanner.startScan(filters, settings2, callback);
        } catch (Throwable err) {
            LogKt.logError("(BLE) Failed tot start scanning", err);
        }
    }

    @Override
    protected void stopPlatformScan() {
        BluetoothAdapter adapter = getAdapter();
        BluetoothLeScanner scanner = (adapter == null) ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        try {
            scanner.stopScan(callback);
        } catch (Throwable err) {
            LogKt.logError("(BLE) Failed tot stop scanning", err);
        }
    }

    private class ScanResultCallback extends ScanCallback {

        private void handleScanResult(final ScanResult result) {
            if (result == null) {
                return;
            }
            BluetoothDevice device = result.getDevice();
            if (device == null) {
                return;
            }
            int rssi = result.getRssi();
            // services stays null, not an empty list, when the record is missing or advertises no
            // UUIDs.
            ArrayList<BluetoothGattService> services = null;
            ScanRecord record = result.getScanRecord();
            if (record != null) {
                List<ParcelUuid> uuids = record.getServiceUuids();
                if (uuids != null && !uuids.isEmpty()) {
                    services = new ArrayList<>();
                    for (ParcelUuid uuid : uuids) {
                        services.add(new BluetoothGattService(uuid.getUuid(), 0));
                    }
                }
            }
            ModernBleScanner.this.onScanResult(device, rssi, services);
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            for (ScanResult r : results) {
                handleScanResult(r);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            final String err;
            // Codes not listed here, such as ones added in later API levels, are reported as
            // UNKNOWN ERROR.
            switch (errorCode) {
                case SCAN_FAILED_ALREADY_STARTED:
                    err = "SCAN_FAILED_ALREADY_STARTED";
                    break;
                case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    err = "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED";
                    break;
                case SCAN_FAILED_FEATURE_UNSUPPORTED:
                    err = "SCAN_FAILED_FEATURE_UNSUPPORTED";
                    break;
                case SCAN_FAILED_INTERNAL_ERROR:
                    err = "SCAN_FAILED_INTERNAL_ERROR";
                    break;
                default:
                    err = "UNKNOWN ERROR";
                    break;
            }
            LogKt.logWarning("(BLE) Scan failed: " + err);
            CrashReporter.log2(err);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // callbackType is ignored; these settings leave it at the all-matches default.
            handleScanResult(result);
        }

    }
}
