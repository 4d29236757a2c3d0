/*
 * Fetches a JSON list of BLE button definitions over HTTP and turns them into GattDevice objects
 * for a listener. loadButtons builds a callback and then sends the request. On success the
 * callback joins the received byte chunks into one string, reads the "bluetoothle" array and
 * builds one device per object entry. Every logged duration is measured from the moment
 * loadButtons was called.
 */
package com.seldezo.client.core;

import android.os.SystemClock;

import app.expiry.Callback;
import app.expiry.HttpRequestClient;
import app.expiry.Link;
import app.device.StringHelpers;
import com.seldezo.core.LogWriter;
import com.seldezo.core.bluetooth.GattDevice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BleButtonLoader {
  /* Constructor */

  public BleButtonLoader(LogWriter logger) {
    logger_ = logger;
  }

  /* Public methods */

  public void loadButtons(String domain, final ItemsListener listener) {
    // elapsedRealtime is monotonic, so the logged durations are not affected by wall-clock
    // changes.
    long start = SystemClock.elapsedRealtime();
    final long startTime = start;

    Callback callback = new Callback() {
      @Override
      public void onSuccess(Link link, byte[][] data) {
        // With null data the listener is never called, which matches the onError path.
        if (data == null) {
          if (logger_ != null) {
            Logger.logError("(BLE) Failed to receive data in " + (SystemClock.elapsedRealtime() - startTime) + " ms");
          }
          return;
        }

        ArrayList<GattDevice> devices = new ArrayList<>();
        String json = null;
        // A parse failure stops the loop but keeps the devices already added. If the fifth entry
        // lacks "name", the first four are still delivered.
        try {
          json = StringHelpers.joinBytesToString(data);
          JSONObject obj = new JSONObject(json);
          JSONArray items = obj.getJSONArray("bluetoothle");
          for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Array entries that are not JSON objects are skipped rather than failing the whole
            // list.
            if (item == null) {
              continue;
            }
            String name = item.getString("name");
            String service = item.getString("buttonService");
            String characteristic = item.getString("buttonCharacteristic");
            int buttonMode = item.getInt("buttonMode");
            // Missing optional flags default as follows: preferSPP and automaticallyAddButton to
            // true, createBond to false. A missing name, service, characteristic or buttonMode
            // throws and ends parsing.
            boolean preferSPP = item.optBoolean("preferSPP", true);
            boolean auto = item.optBoolean("automaticallyAddButton", true);
            boolean createBond = item.optBoolean("createBond", false);
            devices.add(new GattDevice(name, service, characteristic,
                    buttonMode, preferSPP, auto, createBond));
          }
        } catch (Throwable ignored) {
        }

        if (logger_ != null) {
          if (devices.isEmpty()) {
            logger_.logDebug("(BLE) Received empty data in " + (SystemClock.elapsedRealtime() - startTime) + " ms (" + json + ")");
          } else {
            logger_.logWarning("(BLE) Received " + devices.size() + " devices in " + (SystemClock.elapsedRealtime() - startTime) + " ms");
          }
        }

        // The listener is called even when nothing parsed, and then receives a zero-length array.
        GattDevice[] items = devices.toArray(new GattDevice[0]);
        listener.onItems(items);
      }

      // Errors are only logged here; the listener gets no call.
      @Override
      public void onError(Link link, int code, String error) {
        if (logger_ != null) {
          logger_.logDebug("(BLE) Failed to receive data in " + (SystemClock.elapsedRealtime() - startTime) + " ms (" + code + "; " + error + ")");
        }
      }
    };

    HttpRequestClient request = new HttpRequestClient();
    request.setListener(callback);
    request.setMaxRetries(20000);
    request.sendControl(domain, null, true, true, null);
  }

  /* Instance data */

  private final LogWriter logger_;
}
