/*
 * Controls a headset over two Bluetooth transports: LE GATT reads, writes and notifications, and
 * the classic headset profile using vendor-specific result codes and broadcast events. On the LE
 * path, work is queued as numbered events in an EventQueue, and processOperations runs them one at
 * a time; each GATT callback calls processOperations again once its operation finishes, and a
 * 17-second watchdog clears the queue and disconnects if the chain stalls. On the classic path,
 * commands go out through headsetProxy and replies come back through BTReceiver, with a 2-second
 * watchdog that the ENDINIT or ENDSTATE reply cancels. Both paths fill the same fields (mode,
 * appKey, appName, speedDial, hardwareVersion, securityKey), which the getters read back, and
 * listener callbacks are posted to mainHandler.
 */
package com.rennotia.blueparrottsdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.resources.ResourceIds;

/**
 * Headset implementation in which isLe chooses which transport connect, resetDevice, disconnect,
 * endSession and configure use. setMode, startSession and connectClassic set that flag.
 */
class BPHeadsetImpl implements BPHeadset, BaseHeadset {
    protected static final String TAG = BPHeadsetImpl.class.getName();

    BluetoothDevice device;
    protected Context context;

    protected static BPHeadset instance;

    /**
     * Static, so the count is shared by every instance in the process. It is incremented on each
     * GATT connect and decremented on each disconnect whose status is not 133, and bleConnect
     * refuses to open a new connection while it is above zero.
     */
    private static int pendingCount;
    /**
     * Pending LE operations by code: 1 discovers services, 2 reads the characteristic named by the
     * text, 3 writes a string (when a second text is given) or a one-byte number, 4 enables
     * notifications, 5 posts statistics, 6 marks the link connected, and 7 reports the end of a
     * sequence.
     */
    private EventQueue eventQueue;
    private BluetoothLeScanner leScanner;
    /**
     * Set by startBleScan and cleared by stopBleScan, so that scan results arriving after a stop
     * request are ignored.
     */
    private boolean scanning;
    private Handler timeoutHandler;
    /**
     * Live GATT client; it is null before the first bleConnect and again after a disconnect
     * callback closes it, and disconnect() uses that null to choose its branch.
     */
    private BluetoothGatt gatt;
    /**
     * Address of the device reported by the last GATT connect; it is sent as bdaddr in statistics
     * and returned by getProductId, and stays null until an LE connection succeeds.
     */
    protected String address;

    protected String appName;
    protected String appKey;
    protected String securityKey;
    protected String hardwareVersion;
    protected String speedDial;
    /**
     * Raw mode number, taken from the first byte of the mode characteristic or from a MODE vendor
     * event; getFirmwareVersion, getVendorName, isConnected and getBatteryLevel all derive their
     * results from it.
     */
    protected int mode;

    /**
     * 0 is written on every disconnect, timeout and failure path, 1 while connectClassic starts,
     * and 2 when LE queue code 6 runs or a classic ENDINIT or ENDSTATE event arrives;
     * isVoiceActive and bleConnect test for 2.
     */
    protected int connectionState = 0;
    /**
     * Stored by setMode and startSession; classicTimeoutTask reads it to choose between falling
     * back to connectClassic (value 0) and reporting error 10.
     */
    protected int connectMethod = 0;

    protected boolean isLe = false;


    /**
     * Listeners are iterated only inside runnables posted to mainHandler; addListener keeps
     * entries unique by equals.
     */
    List<HeadsetListener> listeners;

    protected Handler mainHandler;

    /**
     * Proxy used to send vendor result codes; sendClassicStateRequest and configure dereference it
     * on the classic path, so it must be set before either runs.
     */
    BluetoothHeadset headsetProxy = null;

    private Handler classicHandler = new Handler();

    /**
     * Volley queue for statistics requests, created on first use by queue code 5 and reused
     * afterwards.
     */
    private com.android.volley.RequestQueue statsQueue;

    /**
     * Set by registerBtReceiver; disconnectClassic unregisters it and sets it back to null so a
     * second call does not unregister twice.
     */
    private BroadcastReceiver receiver;
    private IntentFilter filter;

    /**
     * Must run on a thread with a Looper, because timeoutHandler, mainHandler and the
     * classicHandler field all use the no-argument Handler constructor, which binds to the current
     * thread's Looper.
     */
    protected BPHeadsetImpl(Context con) {

        Log.d(TAG, "Creating headset object");
        context = con;
        scanning = false;
        connectionState = 0;

        timeoutHandler = new Handler();
        eventQueue = new EventQueue();
        listeners = new ArrayList<>();

        mainHandler = new Handler();
        isLe = false;

    }

    /**
     * Runs the next queued LE operation. Reads, writes and discovery complete asynchronously, so
     * this method returns and the matching GATT callback calls it again. Codes 4 and 5 have no
     * callback and advance at once, while codes 6 and 7 end the chain. An empty queue leaves no
     * watchdog armed, so an idle link never times out.
     */
    private void processOperations() {
        // The watchdog is cancelled before polling so that it only ever times the operation about
        // to start.
        timeoutHandler.removeCallbacks(bleTimeoutTask);
        EventQueue.Event e = eventQueue.poll();
        if (e != null) {
            // Re-armed for each operation; if its callback never arrives (for example the custom
            // service is missing or a read is rejected), bleTimeoutTask fires 17 seconds later.
            timeoutHandler.postDelayed(bleTimeoutTask, 17000L);
            Log.d(TAG, "GattReadWrite HandleNext found operation of type " + e.getCode());

            switch (e.getCode()) {
                // Closes a request sequence: it cancels the watchdog that was just armed and
                // notifies listeners without polling again, so anything queued after it waits for
                // the next processOperations call.
                case 7: {
                    timeoutHandler.removeCallbacks(bleTimeoutTask);
                    mainHandler.post(new LeDisconnectedNotifier(this));
                    break;
                }
                // The result arrives in onServicesDiscovered, which advances the queue only on
                // success.
                case 1: {
                    gatt.discoverServices();
                    break;
                }
                // The event text holds the characteristic UUID string; the value is parsed and the
                // queue advanced in onCharacteristicRead.
                case 2: {
                    String id = e.getText();
                    BluetoothGattService bluetoothGattService = gatt.getService(UUID.fromString("95665a00-8704-11e5-960c-0002a5d5c51b"));
                    if (bluetoothGattService == null) {
                        Log.w(TAG, "Custom BLE Service not found");
                    } else {
                        BluetoothGattCharacteristic c = bluetoothGattService.getCharacteristic(UUID.fromString(id));
                        boolean success = gatt.readCharacteristic(c);
                        if (success) {
                            Log.w(TAG, "Request successful to read characteristic" + id);
                        } else {
                            Log.w(TAG, "Failed to request read of characteristic " + id);
                        }
                    }
                    break;
                }
                case 3: {
                    // A non-null second text selects a string write; otherwise the event's number
                    // is written as a single byte.
                    if (e.getSecondText() != null) {
                        String id = e.getText();
                        String value = e.getSecondText();
                        // String values are cut to at most 20 characters; for example, a 26-letter
                        // alphabet string is written as its first 20 letters, and shorter strings
                        // are written unchanged.
                        value = value.substring(0, Math.min(value.length(), 20));
                        BluetoothGattService vibecommCharacteristic = gatt.getService(UUID.fromString("95665a00-8704-11e5-960c-0002a5d5c51b"));


                        if (vibecommCharacteristic == null) {
                            Log.w(TAG, "Custom BLE Service not found");
                        } else {
                            BluetoothGattCharacteristic modeCharacteristic = vibecommCharacteristic.getCharacteristic(UUID.fromString(id));
                            modeCharacteristic.setValue(value);


                            boolean success = gatt.writeCharacteristic(modeCharacteristic);
                            if (success) {
                                Log.w(TAG, "GattReadWrite complete for " + id + " with value " + value);
                            } else {
                                Log.w(TAG, "GattReadWrite FAILED to write mode characteristic try again " + id + " with value " + value);
                            }
                        }
                    } else {
                        String id = e.getText();
                        Integer value = e.getNumber();
                        BluetoothGattService vibecommCharacteristic = gatt.getService(UUID.fromString("95665a00-8704-11e5-960c-0002a5d5c51b"));


                        if (vibecommCharacteristic == null) {
                            Log.w(TAG, "Custom BLE Service not found");
                        } else {
                            Log.d(TAG, "Custom BLE Servicefound ready to write");

                            BluetoothGattCharacteristic modeCharacteristic = vibecommCharacteristic.getCharacteristic(UUID.fromString(id));
                            // Stores the number as one unsigned byte at offset 0, so configure's
                            // mode value 2 goes out as the single byte 2.
                            modeCharacteristic.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);


                            // onCharacteristicWrite advances the queue whatever status the write
                            // reports.
                            boolean success = gatt.writeCharacteristic(modeCharacteristic);
                            if (success) {
                                Log.w(TAG, "GattReadWrite Success characteristic" + id + "  " + value);
                            } else {
                                Log.w(TAG, "GattReadWrite Failed  " + id);
                            }
                        }
                    }
                }
                break;
                // Turns on local notification delivery for the characteristic, which later lets
                // onCharacteristicChanged receive button events.
                case 4: {
                    String id = e.getText();
                    Log.d(TAG, "Ready to askfornot " + id);
                    BluetoothGattService vibecommCharacteristic = gatt.getService(UUID.fromString("95665a00-8704-11e5-960c-0002a5d5c51b"));


                    if (vibecommCharacteristic == null) {
                        Log.w(TAG, "Custom BLE Service not found");
                    } else {
                        Log.d(TAG, "Custom BLE Service found");

                        BluetoothGattCharacteristic modeCharacteristic = vibecommCharacteristic.getCharacteristic(UUID.fromString(id));
                        boolean success = gatt.setCharacteristicNotification(modeCharacteristic, true);
                        if (success) {
                            Log.w(TAG, "Success in read characteristic" + id);
                        } else {
                            Log.w(TAG, "Failed to read characteristic " + id);
                        }
                    }
                    // setCharacteristicNotification produces no GATT callback, so the queue must
                    // be advanced here or the chain would wait for the watchdog.
                    processOperations();
                    break;
                }

                // Posts a statistics record built from the current address and mode; the second
                // text becomes the app id with an "sdk:" prefix, so "" gives "sdk:" and a package
                // name p gives "sdk:" followed by p.
                case 5: {
                    String text = e.getSecondText();
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("bdaddr", address);
                    params.put("mode", "" + mode);
                    params.put("platform", "android");
                    params.put("app_id", "sdk:" + text);

                    // Volley method code 1 is POST; the params map becomes the JSON body.
                    JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, "https://api.stats.example/api/add_stat", new JSONObject(params),
                            new JsonResponseListener(this), new ErrorResponseListener(this));

                    // Instantiate the RequestQueue with the cache and network. Start the queue.
                    com.android.volley.RequestQueue queue = statsQueue;
                    // The queue is built once, caching to a "volley" folder under the app cache
                    // directory, started, and kept in statsQueue for later requests.
                    if (queue == null) {
                        BasicNetwork network = new BasicNetwork(new HurlStack());
                        File file = new File(context.getCacheDir(), "volley");
                        DiskBasedCache cache = new DiskBasedCache(file);
                        queue = new com.android.volley.RequestQueue(cache, network);
                        queue.start();
                        statsQueue = queue;
                    }

                    queue.add(jsObjRequest);
                    // The queue advances without waiting for the HTTP response, so a slow or
                    // failed statistics call never holds up GATT work.
                    processOperations();
                    break;
                }
                // Final step of the connect sequence queued in onConnectionStateChange: the state
                // becomes 2 and the chain stops.
                case 6: {
                    setConnectedState(2);
                    timeoutHandler.removeCallbacks(bleTimeoutTask);
                    mainHandler.post(new LeConnectedNotifier(this));
                    break;
                }
            }
        }
    }

    /**
     * Fires 17 seconds after the last operation or scan started. It clears the queue so stale
     * operations cannot run on a later link, then disconnects. Listeners get connection state 3 if
     * an SDK switch was pending and error 10 otherwise, while the state is set to 0 synchronously
     * before they run.
     */
    private Runnable bleTimeoutTask = new Runnable() {
        @Override
        public void run() {

            Log.d(TAG, "Timed out Killing operations " + "mBLEKillOperations");
            eventQueue.clear();
            disconnect();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Iterator iterator = listeners.iterator();

                    while (iterator.hasNext()) {
                        HeadsetListener listener = (HeadsetListener) iterator.next();
                        if (pendingSdkSwitch) {
                            listener.onConnectionStateChanged(3);
                        } else {
                            listener.onErrorReceived(10);
                        }
                    }
                }
            });
            setConnectedState(0);
        }
    };


    /**
     * Fires 2 seconds after a classic request that got no ENDINIT or ENDSTATE reply. After
     * disconnecting, the posted runnable falls back to connectClassic when no switch was pending
     * and connectMethod is 0, and in that case listeners are told nothing; they get state 3 if a
     * switch was pending, or error 10 for a non-zero connectMethod.
     */
    private Runnable classicTimeoutTask = new Runnable() {
        @Override
        public void run() {

            Log.d(TAG, "Timed out Killing operations " + "mClassicKillOperations");

            disconnect();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Iterator iterator = listeners.iterator();
                    if (!pendingSdkSwitch && connectMethod == 0) {
                        connectClassic();
                    }

                    while (iterator.hasNext()) {
                        HeadsetListener listener = (HeadsetListener) iterator.next();
                        if (pendingSdkSwitch) {
                            listener.onConnectionStateChanged(3);
                        } else {
                            if (connectMethod != 0) {
                                listener.onErrorReceived(10);
                            }
                        }
                    }
                }
            });
            setConnectedState(0);
        }
    };

    /**
     * Each call posts another copy of the task; cancelClassicTimeout removes every pending copy,
     * because removeCallbacks drops all posts of the same Runnable.
     */
    final void startClassicTimeout() {
        classicHandler.postDelayed(classicTimeoutTask, 2000L);
    }

    /**
     * Stops any earlier scan first, so only one scanCallback registration is active and the
     * scanning flag starts clean. A scan has no end of its own, so the LE watchdog is what bounds
     * it. Requires device to be set, because the filter reports only that headset's address.
     */
    @TargetApi(value = 21)
    private void startBleScan() {

        stopBleScan();

        timeoutHandler.postDelayed(bleTimeoutTask, 17000L);

        scanning = true;

        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
        settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        ScanSettings scanSettings = settingsBuilder.build();

        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        Log.d(TAG, "Creating filter for device " + device.getAddress());
        ScanFilter sf = new ScanFilter.Builder().setDeviceAddress(device.getAddress()).build();
        filters.add(sf);
        leScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        Log.d(TAG, "starting scan");

        leScanner.startScan(filters, scanSettings, scanCallback);
    }

    @TargetApi(value = 21)
    private ScanCallback scanCallback = new ScanCallback() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.d(TAG, "In ScanResult");
            // stopScan does not stop results that are already on their way, so the flag is checked
            // here.
            if (scanning) {
                BluetoothDevice device = result.getDevice();
                ScanRecord sr = result.getScanRecord();
                if (sr == null) {
                    Log.d(TAG, "Scan record is null");
                } else {

                    List<ParcelUuid> services = sr.getServiceUuids();
                    if (services != null) {

                        Log.d(TAG, "found services" + services.size());

                        for (int i = 0; i < services.size(); i++) {

                            UUID uuid = services.get(i).getUuid();
                            // UUID.fromString parses hex without regard to case, so upper- and
                            // lower-case UUID strings compare equal throughout this class.
                            if (uuid.compareTo(UUID.fromString("95665a00-8704-11e5-960c-0002a5d5c51b")) == 0) {
                                Log.d(TAG, "Found BPService on device  " + device.getName());
                                // Status 5 is posted for any device advertising the service,
                                // before the address check below.
                                setConnectionState(5);
                                if (device.getAddress().equals(BPHeadsetImpl.this.device.getAddress())) {
                                    if (scanning)
                                        stopBleScan();
                                    Log.d(TAG, "About to bleConnect");
                                    bleConnect(device);
                                }
                            }
                        }
                    }
                }
            } else {

                Log.d(TAG, "Scanning race condition - scanning has been ordered to stop, not scanning but still get a result");
                return;
            }
        }
    };


    /**
     * Clears the flag before stopping, so callbacks still in flight are ignored. Any exception
     * from stopScan is logged and swallowed, so callers such as disconnect and connectClassic
     * carry on.
     */
    @TargetApi(value = 21)
    private void stopBleScan() {

        scanning = false;

        try {
            if (leScanner != null) {
                Log.d(TAG, "Scanner is not null so calling stopscan");
                leScanner.stopScan(scanCallback);
            } else {
                Log.d(TAG, "Scanner was null so not calling stopscan");
            }
        } catch (Exception e) {
            Log.d(TAG, "Something went wrong doing stopBLEScan");
        }
    }

    /**
     * Returns true on every path. It skips the connect when a GATT connection is already counted
     * or the state is 2; otherwise it closes any previous client, posts status 6 and opens a new
     * client with autoConnect set to true.
     */
    private boolean bleConnect(final BluetoothDevice device) {
        Log.d(TAG, "in bleConnect");
        if (pendingCount > 0) {
            Log.d(TAG, "Kill asked to connect but abandoning - already mConnections is  " + pendingCount);
            return true;
        } else if (connectionState == 2) {
            Log.d(TAG, "Kill asked to connect but already connectedin bleConnect  - current state is " + connectionState);
            return true;
        } else if (gatt != null) {
            Log.d(TAG, "kill mBluetooth gatt is not null killing");
            // The old client is disconnected and closed so that its callbacks stop before the gatt
            // field is overwritten.
            gatt.disconnect();
            gatt.close();
        }

        setConnectionState(6);
        try {
            // connectGatt with an explicit transport, looked up by reflection
            Method m = device.getClass().getDeclaredMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
            Class c = device.getClass();
            Field f = c.getDeclaredField("TRANSPORT_LE");
            Log.d(TAG, "Transport is " + f.getInt(null));

            gatt = (BluetoothGatt) m.invoke(device, context, true, gattCallback, 2);
            Log.d(TAG, "About to do bluetoothGatt connect");
            gatt.connect();

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Log.d(TAG, "No Such Method");
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            Log.d(TAG, "InvocationTargetException");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            Log.d(TAG, "NoSuchFieldException");
        } catch (IllegalAccessException e) {
            Log.d(TAG, "IllegalAccessException");
            e.printStackTrace();
        }
        return true;
    }

    /**
     * GATT callbacks run on a Bluetooth binder thread, which is why every listener call below is
     * posted to mainHandler.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            Log.i(TAG, "onConnectionStateChange newState is " + newState);
            // On connect, the queue is cleared so that leftovers from an earlier session cannot
            // interleave. It is then refilled in order: discover services, read six
            // characteristics, enable button notifications, and finally code 6 to mark the link
            // connected.
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                pendingCount++;
                Log.i(TAG, "Connected to GATT server. with status " + status);

                address = gatt.getDevice().getAddress();
                setConnectionState(7);

                eventQueue.clear();
                eventQueue.addEvent(1);
                eventQueue.addEventWithText(2, "8D2EDDE0-D55A-11E5-A6C4-0002A5D5C51B");
                eventQueue.addEventWithText(2, "A984E520-D55A-11E5-94DE-0002A5D5C51B");
                eventQueue.addEventWithText(2, "D24B6EC0-D55A-11E5-8476-0002A5D5C51B");
                eventQueue.addEventWithText(2, "C3356EE0-D55A-11E5-8C19-0002A5D5C51B");
                eventQueue.addEventWithText(2, "E068B6C0-D55A-11E5-B756-0002A5D5C51B");
                eventQueue.addEventWithText(2, "F3F8A600-D55A-11E5-89FD-0002A5D5C51B");

                eventQueue.addEventWithText(4, "66339E60-D55A-11E5-B7CB-0002A5D5C51B");
                eventQueue.addEvent(6);

                resumeOperations(BPHeadsetImpl.this, false);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect that reports status 133 is ignored entirely: pendingCount,
                // connectionState and the gatt field stay as they were.
                if (status == 133) {
                    Log.d(TAG, "Status 133 - Ignoring Disconnect");
                } else {

                    pendingCount--;
                    Log.i(TAG, "Disconnected from GATT server. with status " + status);

                    // After a real disconnect the state is reset, listeners get onReady, and the
                    // client is closed and set to null, so the next bleConnect starts fresh and
                    // disconnect() takes its no-client branch.
                    setConnectedState(0);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Iterator iterator = listeners.iterator();

                            while (iterator.hasNext()) {
                                HeadsetListener listener = (HeadsetListener) iterator.next();
                                listener.onReady();
                            }
                        }
                    });
                    BPHeadsetImpl.this.gatt.close();
                    BPHeadsetImpl.this.gatt = null;
                }
            }
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure the state drops to 0 but the queue is not advanced, so the watchdog armed
            // for discovery fires later and clears it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "onServicesDiscovered - " + gatt.getServices().size());

                processOperations();
            } else {
                setConnectedState(0);
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Stores each read value by characteristic UUID. A non-success status does not advance
            // the queue, so a failed read ends in the watchdog. Null or empty data leaves the
            // fields unchanged but still advances.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                boolean doNext = true;
                byte[] data = characteristic.getValue();
                if (data != null && data.length > 0) {
                    // String values are decoded with the platform default charset.
                    String s = new String(data);
                    if (characteristic.getUuid().compareTo(UUID.fromString("8D2EDDE0-D55A-11E5-A6C4-0002A5D5C51B")) == 0) {
                        // The byte is signed, so 0x02 gives mode 2 while 0x80 gives -128, which
                        // falls to the default branches of the mode switches.
                        mode = (int) data[0];
                    } else if (characteristic.getUuid().compareTo(UUID.fromString("A984E520-D55A-11E5-94DE-0002A5D5C51B")) == 0) {
                        speedDial = s;
                    } else if (characteristic.getUuid().compareTo(UUID.fromString("D24B6EC0-D55A-11E5-8476-0002A5D5C51B")) == 0) {
                        appKey = s;
                    } else if (characteristic.getUuid().compareTo(UUID.fromString("C3356EE0-D55A-11E5-8C19-0002A5D5C51B")) == 0) {
                        appName = s;
                    } else if (characteristic.getUuid().compareTo(UUID.fromString("E068B6C0-D55A-11E5-B756-0002A5D5C51B")) == 0) {
                        hardwareVersion = s;
                    } else if (characteristic.getUuid().compareTo(UUID.fromString("F3F8A600-D55A-11E5-89FD-0002A5D5C51B")) == 0) {
                        securityKey = s;
                        // A security key that does not start with "2" makes listeners get error 8
                        // and drops the link; the queue stops here, and the disconnect callback
                        // then reports onReady and closes the client.
                        if (!securityKey.startsWith("2")) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Iterator iterator = listeners.iterator();

                                    while (iterator.hasNext()) {
                                        HeadsetListener listener = (HeadsetListener) iterator.next();
                                        listener.onErrorReceived(8);
                                    }
                                }
                            });
                            BPHeadsetImpl.this.gatt.disconnect();
                            doNext = false;
                        }
                    }
                }
                if (doNext) {
                    processOperations();
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            processOperations();

        }

        // Only the button characteristic enabled by queue code 4 is handled. Its first byte is
        // read unsigned, so a notification byte 3 becomes handleButtonEvent(3), which calls
        // onVolumeChanged(1).
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            if (characteristic.getUuid().compareTo(UUID.fromString("66339E60-D55A-11E5-B7CB-0002A5D5C51B")) == 0) {
                int message = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                handleButtonEvent(message);
            }
        }

    };


    /**
     * Static entry point that advances the given headset's queue; the boolean argument does not
     * affect what it does.
     */
    static void resumeOperations(BPHeadsetImpl headset, boolean result) {

        headset.processOperations();
    }

    /**
     * Vendor-specific headset broadcasts carry a company-id category, and an intent matches a
     * filter only if the filter lists every category the intent carries. The category is therefore
     * added here, while ACL_DISCONNECTED intents, which carry no category, still match.
     */
    static void registerBtReceiver(BPHeadsetImpl headset){
        headset.receiver = headset.new BTReceiver();
        headset.filter = new IntentFilter();
        headset.filter.addCategory("android.bluetooth.headset.intent.category.companyid.224");
        headset.filter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        headset.filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        headset.context.registerReceiver(headset.receiver, headset.filter);
    }

    /**
     * Looks for the headset among devices the system already reports as GATT-connected. On a match
     * it cancels the LE watchdog and connects without scanning, then returns true; a missing
     * BluetoothManager or no matching address gives false.
     */
    static boolean connectIfAlreadyConnected(BPHeadsetImpl headset, BluetoothDevice device) {
        BluetoothManager bm = (BluetoothManager) headset.context.getSystemService(Context.BLUETOOTH_SERVICE);
        List<BluetoothDevice> devices;
        if (bm != null) {
            devices = bm.getConnectedDevices(BluetoothProfile.GATT);
            Log.d(TAG, "Devices found " + devices.size());

            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getAddress().equals(device.getAddress())) {
                    Log.d(TAG, "Connecting to already connected device  " + devices.get(i).getName());
                    headset.timeoutHandler.removeCallbacks(headset.bleTimeoutTask);
                    headset.bleConnect(devices.get(i));
                    return true;
                }
            }
        } else {
            Log.d(TAG, "bm is NULL !");
        }
        return false;
    }

    static void startBleScan(BPHeadsetImpl headset) {
        headset.startBleScan();
    }

    static void cancelClassicTimeout(BPHeadsetImpl headset) {
        headset.classicHandler.removeCallbacks(headset.classicTimeoutTask);
    }

    /**
     * Sets isLe to true, so later connect, disconnect and configure calls take the LE path. Below
     * Lollipop it only reports error 11. Otherwise it posts status 1, sets state 1, stops scanning
     * and asks asynchronously for the HEADSET profile proxy with an LeProfileListener; a missing
     * or disabled adapter resets the state to 0 and posts ConnectedNotifier.
     */
    public void connectClassic() {
        isLe = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Iterator iterator = listeners.iterator();

                    while (iterator.hasNext()) {
                        HeadsetListener listener = (HeadsetListener) iterator.next();
                        listener.onErrorReceived(11);
                    }
                }
            });
        } else {
            // Holds the same monitor as setConnectedState, so the state writes inside cannot
            // interleave with another synchronized state change on this object.
            synchronized(this) {
                setConnectionState(1);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mainHandler.post(new ErrorNotifier(this));
                } else {
                    setConnectedState(1);
                    stopBleScan();
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.getProfileProxy(context, new LeProfileListener(this), BluetoothProfile.HEADSET);
                    } else {
                        setConnectedState(0);
                        mainHandler.post(new ConnectedNotifier(this));
                    }
                }
            }
        }

    }


    /**
     * Tears down the classic link: it stops vendor and ACL broadcasts, resets the state, tells
     * listeners onReady and closes the HEADSET proxy.
     */
    public void disconnectClassic() {
        // The receiver exists only once the classic profile has connected (registerBtReceiver).
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        Log.d(TAG, "About to disconnect from classic");
        setConnectedState(0);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = listeners.iterator();

                while (iterator.hasNext()) {
                    HeadsetListener listener = (HeadsetListener) iterator.next();
                    listener.onReady();
                }
            }
        });
        BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headsetProxy);
    }


    /**
     * Maps a button code to a listener callback, each called with 1: 0 mute, 1 call event, 2 call
     * state, 3 volume, 4 button press. Any other code is only logged, once per listener. Both the
     * LE notification byte and BTReceiver's PTT letters arrive here.
     */
    protected void handleButtonEvent(int status) {
        Log.d(TAG, "handleButtonEvent called - status " + status);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = listeners.iterator();

                while (iterator.hasNext()) {
                    HeadsetListener listener = (HeadsetListener) iterator.next();
                    switch (status) {
                        case 0:
                            listener.onMuteChanged(1);
                            break;
                        case 1:
                            listener.onCallEvent(1);
                            break;
                        case 2:
                            listener.onCallStateChanged(1);
                            break;
                        case 3:
                            listener.onVolumeChanged(1);
                            break;
                        case 4:
                            listener.onButtonPressed(1);
                            break;
                        default:
                            Log.d(TAG, "Unknown button status " + status);
                    }
                }

            }
        });
    }

    /**
     * Writes connectionState without notifying anyone; setConnectionState is the counterpart that
     * only notifies listeners and leaves this field alone.
     */
    protected synchronized void setConnectedState(int state) {
        connectionState = state;
        Log.d(TAG, "setConnectedState set to " + state);
    }

    /**
     * Queues a write of mode 0, a read-back of mode, a statistics post with app id "sdk:", and an
     * end-of-sequence notice. The steps are added after anything already queued, and the queue is
     * started at once.
     */
    public void sendBleStateRequest() {
        eventQueue.addEventWithNumber(3, "8D2EDDE0-D55A-11E5-A6C4-0002A5D5C51B", 0);
        eventQueue.addEventWithText(2, "8D2EDDE0-D55A-11E5-A6C4-0002A5D5C51B");
        eventQueue.addEventWithTexts(5, null, "");
        eventQueue.addEvent(7);
        processOperations();
    }

    /**
     * Classic equivalent of the LE state request. It marks a switch as pending, arms the 2-second
     * watchdog, then sends MODE 0 followed by STATE; an ENDSTATE reply in BTReceiver cancels the
     * watchdog. It needs headsetProxy and device to be set.
     */
    public void sendClassicStateRequest() {
        pendingSdkSwitch = true;
        startClassicTimeout();
        headsetProxy.sendVendorSpecificResultCode(device, "+ANDROID", "BP,MODE,0");
        headsetProxy.sendVendorSpecificResultCode(device, "+ANDROID", "BP,STATE");
    }

    /**
     * Uniqueness is judged by equals, so adding the same listener twice leaves a single entry.
     */
    @Override
    public void addListener(HeadsetListener l) {
        if (listeners.contains(l))
            Log.d(TAG, "addListener called but listener already present - has not been added ");
        else {
            listeners.add(l);
            Log.d(TAG, "addListener - new listener added");
        }
    }

    /**
     * Set to true by the classic requests, configure and endSession, and set to false by
     * startSession and setMode; both timeout tasks read it to choose between reporting state 3 and
     * an error.
     */
    boolean pendingSdkSwitch;


    /**
     * Runs the same request as resetDevice on whichever transport isLe selects.
     */
    @Override
    public void connect() {
        if (isLe) {
            sendBleStateRequest();
        } else {
            sendClassicStateRequest();
        }
    }


    /**
     * Returns the mode field as last set by a GATT read or a MODE vendor event.
     */
    @Override
    public int getBatteryLevel() {
        return mode;
    }

    @Override
    public void resetDevice() {
        if (isLe) {
            sendBleStateRequest();
        } else {
            sendClassicStateRequest();
        }
    }


    /**
     * With a live GATT client this only requests the disconnect; onConnectionStateChange later
     * resets the state, notifies listeners and closes the client. Without a client the state is
     * reset and LeReadyNotifier is posted straight away.
     */
    @Override
    public void disconnect() {
        if (isLe) {
            Log.d(TAG, "About to disconnect BLE");
            stopBleScan();

            if (gatt != null) {
                Log.d(TAG, "About to disconnect Gatt");
                gatt.disconnect();
            } else {
                setConnectedState(0);
                mainHandler.post(new LeReadyNotifier(this));
            }
        } else {
            disconnectClassic();
        }
    }

    /**
     * Builds a description of the current mode: modes 0 to 3 use string resources, with 1 filling
     * in speedDial, 2 appName and 3 a stored launch-app name. Other modes are looked up in a JSON
     * array preference; for example, [{"mode":5,"name":"Echo"}] with mode 5 gives "Echo".
     * Malformed JSON or no match gives "Unknown".
     */
    @Override
    public String getFirmwareVersion() {
        switch (mode) {
            case 0:
                return context.getResources().getString(ResourceIds.parrott_menu_option_selected_mute);
            case 1:
                return context.getResources().getString(ResourceIds.parrott_menu_option_selected_speed_dial, speedDial);
            case 2:
                return context.getResources().getString(ResourceIds.parrott_menu_option_selected_app, appName);
            case 3:
                return context.getResources().getString(ResourceIds.parrott_menu_option_selected_app, PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_vxi_launch_app_name", ""));
            default:
                String vxiMoreFeatures = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_vxi_more_features", "");
                if (!vxiMoreFeatures.equals("")) {
                    try {
                        JSONArray x = new JSONArray(vxiMoreFeatures);
                        for(int i = 0; i < x.length(); ++i) {
                            JSONObject jo = x.getJSONObject(i);
                            if (jo.optInt("mode", -1) == mode) {
                                return jo.optString("name");
                            }
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                return "Unknown";

        }
    }

    /**
     * Holds the value read from the F3F8A600 characteristic or taken from a PBVERSION vendor
     * event.
     */
    @Override
    public String getSecurityKey() {
        return securityKey;
    }

    @Override
    public void setSecurityKey(String key) {

    }


    /**
     * Same as setMode(0): it records connect method 0 and, from KitKat on, clears any pending
     * switch and asks for the HEADSET proxy through a ClassicProfileListener; a missing or
     * disabled adapter posts ConnectingNotifier.
     */
    @Override
    public void startSession() {

        connectMethod = 0;
        Log.d(TAG, "connect called with connectMethod 0");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mainHandler.post(new StartConnectNotifier(this));
        } else {
            isLe = false;
            pendingSdkSwitch = false;
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {

                mBluetoothAdapter.getProfileProxy(context, new ClassicProfileListener(this), BluetoothProfile.HEADSET);
            } else {
                setConnectedState(0);
                mainHandler.post(new ConnectingNotifier(this));
            }
        }
    }

    @Override
    public void startPairing() {

    }

    /**
     * When the link is active (state 2, plus a live client on LE), this writes appKey and appName
     * "sdk" with the app's package name as the statistics id; otherwise it only posts a notifier.
     * On the classic path a switch is marked pending first.
     */
    @Override
    public void endSession() {
        if (isLe) {
            if (gatt != null && isVoiceActive()) {

                // After these writes are read back, mode is 2 and appKey is "sdk", which is
                // exactly the pair isConnected checks for.
                configure("sdk", "sdk", context.getApplicationContext().getPackageName());
            } else {
                mainHandler.post(new ReadyNotifier(this));
            }
        } else {

            pendingSdkSwitch = true;
            if (!isVoiceActive()) {
                mainHandler.post(new DisconnectedNotifier(this));
            } else {
                configure("sdk", "sdk", context.getApplicationContext().getPackageName());
            }
        }

    }

    /**
     * Returns appKey, using "" when nothing has been read yet.
     */
    @Override
    public String getSerialNumber() {
        return appKey == null ? "" : appKey;
    }

    @Override
    public String getDeviceName() {
        return appName;
    }

    /**
     * True only when mode is 2 and appKey is exactly "sdk"; for example, mode 2 with appKey
     * "other" gives false, and a null appKey gives false without reading mode.
     */
    @Override
    public boolean isConnected() {

        if (appKey == null) {
            return false;
        }
        boolean sdkModeEnabled = mode == 2 && appKey.equals("sdk");

        Log.d(TAG, "sdkModeEnabled called - returning " + sdkModeEnabled);

        return sdkModeEnabled;
    }

    /**
     * Returns speedDial as read from the A984E520 characteristic or a SPEEDDIAL vendor event.
     */
    @Override
    public String getAddress2() {
        return speedDial;
    }

    @Override
    public boolean isVoiceActive() {
        return connectionState == 2;
    }

    /**
     * Only shows the name as a short toast; nothing is sent to the headset.
     */
    @Override
    public void setDeviceName(String name) {
        Toast.makeText(context, name,Toast.LENGTH_SHORT).show();

    }

    @Override
    public void setVolume(int volume) {

    }

    /**
     * Holds the value read from the E068B6C0 characteristic or taken from a MODEL vendor event.
     */
    @Override
    public String getHardwareVersion() {
        return hardwareVersion;
    }

    @Override
    public void removeListener(HeadsetListener l) {
        if (listeners.contains(l)) {
            listeners.remove(l);
            Log.d(TAG, "removeListener called - listener removed");
        } else {
            Log.d(TAG, "removeListener called but listener not found - could not be removed");
        }
    }


    /**
     * Forwards the status to every listener's onStatusChanged on the main thread; connectionState
     * itself is not changed.
     */
    @Override
    public void setConnectionState(final int status) {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = listeners.iterator();

                while (iterator.hasNext()) {
                    HeadsetListener listener = (HeadsetListener) iterator.next();
                    listener.onStatusChanged(status);
                }
            }
        });
    }

    /**
     * On LE, queues writes of mode 2, appKey and appName (strings cut to 20 characters), reads of
     * all three back into the fields, a statistics post using pw as the app id, and an
     * end-of-sequence notice. On classic, it marks a switch pending, arms the 2-second watchdog
     * and sends MODE 2, APPNAME, APPKEY and STATE, with the reply arriving through BTReceiver.
     */
    @Override
    public void configure(String appKey, String appName, String pw) {
        if (isLe) {
            // pw is reported as the app id of the statistics update

            eventQueue.addEventWithNumber(3, "8D2EDDE0-D55A-11E5-A6C4-0002A5D5C51B",2);
            eventQueue.addEventWithTexts(3, "D24B6EC0-D55A-11E5-8476-0002A5D5C51B", appKey);
            eventQueue.addEventWithTexts(3, "C3356EE0-D55A-11E5-8C19-0002A5D5C51B", appName);
            eventQueue.addEventWithText(2, "8D2EDDE0-D55A-11E5-A6C4-0002A5D5C51B");
            eventQueue.addEventWithText(2, "D24B6EC0-D55A-11E5-8476-0002A5D5C51B");
            eventQueue.addEventWithText(2, "C3356EE0-D55A-11E5-8C19-0002A5D5C51B");
            eventQueue.addEventWithTexts(5, null, pw);
            eventQueue.addEvent(7);
            processOperations();
        } else {
            pendingSdkSwitch = true;
            startClassicTimeout();
            headsetProxy.sendVendorSpecificResultCode(device, "+ANDROID", "BP,MODE,2");
            headsetProxy.sendVendorSpecificResultCode(device, "+ANDROID", "BP,APPNAME," + appName);
            headsetProxy.sendVendorSpecificResultCode(device, "+ANDROID", "BP,APPKEY," + appKey);
            headsetProxy.sendVendorSpecificResultCode(device, "+ANDROID", "BP,STATE");
        }
    }

    /**
     * Returns the raw connectionState: 0, 1 or 2.
     */
    @Override
    public int getState() {
        return connectionState;
    }

    /**
     * Returns the address stored on the last GATT connect, which is null until then.
     */
    @Override
    public String getProductId() {
        return address;
    }

    /**
     * Returns a button caption resource for modes 0 to 3 and a fixed English label for any other
     * mode.
     */
    @Override
    public String getVendorName() {
        switch (mode) {
            case 0:
                return context.getResources().getString(ResourceIds.parrott_button_caption_mute);
            case 1:
                return context.getResources().getString(ResourceIds.parrott_button_caption_speed_dial);
            case 2:
                return context.getResources().getString(ResourceIds.parrott_button_caption_third_party_application);
            case 3:
                return context.getResources().getString(ResourceIds.parrott_button_caption_launch_an_application);
            default:
                return "Firmware Feature Enabled";
        }
    }

    /**
     * HeadsetListener should be defined before calling this method otherwise
     * you will not be notified for any success/failure
     */


    @Override
    public void setMode(int connectMode) {

        // connectMethod is stored before anything else because classicTimeoutTask reads it if the
        // classic attempt started below times out.
        connectMethod = connectMode;
        Log.d(TAG, "connect called with connectMethod " + connectMode);

        // Values 0 and 1 start the classic HEADSET proxy path, 2 takes connectClassic's LE-profile
        // path, and any other value is only stored.
        if (connectMode == 1 || connectMode == 0) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                mainHandler.post(new StartConnectNotifier(this));
            } else {
                isLe = false;
                pendingSdkSwitch = false;
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {

                    mBluetoothAdapter.getProfileProxy(context, new ClassicProfileListener(this), BluetoothProfile.HEADSET);
                } else {
                    setConnectedState(0);
                    mainHandler.post(new ConnectingNotifier(this));
                }
            }
        } else if (connectMode == 2) {
            connectClassic();
        }

    }

    /**
     * Handles classic-link broadcasts: an ACL disconnect tears the link down, and vendor events
     * arrive as up to three arguments (qualifier, event name, data) that update fields or notify
     * listeners.
     */
    public class BTReceiver extends BroadcastReceiver {
        public BTReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.d(BPHeadsetImpl.TAG, "ACL_DISCONNECTED doing a discconnectClassic");
                disconnectClassic();
            } else if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(action)) {
                Object[] dataValues = (Object[]) intent.getExtras().get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
                String p = "";
                String e = "";
                String d = "";
                // Missing arguments stay "", so a short event simply matches none of the branches
                // below.
                if (dataValues.length >= 1) {
                    p = "" + dataValues[0];
                }

                if (dataValues.length >= 2) {
                    e = "" + dataValues[1];
                }

                if (dataValues.length >= 3) {
                    d = "" + dataValues[2];
                }

                // The data is lowercased, so PTT letters match in either case and stored strings
                // are lowercase; for example, APPNAME "MyApp" stores "myapp". Qualifier and event
                // names are compared exactly.
                d = d.toLowerCase();
                Log.d(BPHeadsetImpl.TAG, "q:" + p + ":e:" + e + ":d:" + d);
                if (!p.equals("BP")) {
                    Log.w(BPHeadsetImpl.TAG, "Unknown Qualifier :" + p);
                } else if (e.equals("PTT")) {
                    // PTT letters map to button codes p 1, r 0, d 3, l 4, t 2; for example,
                    // "BP","PTT","P" becomes "p", then code 1, then onCallEvent(1). Any other
                    // letter is ignored.
                    if (d.equals("p")) {
                        handleButtonEvent(1);
                    } else if (d.equals("r")) {
                        handleButtonEvent(0);
                    } else if (d.equals("d")) {
                        handleButtonEvent(3);
                    } else if (d.equals("l")) {
                        handleButtonEvent(4);
                    } else if (d.equals("t")) {
                        handleButtonEvent(2);
                    }
                } else if (e.equals("ENDINIT")) {

                    // The reply ends the 2-second watchdog before the state becomes 2 and
                    // listeners get onConnected.
                    cancelClassicTimeout(BPHeadsetImpl.this);
                    setConnectedState(2);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Iterator iterator = listeners.iterator();

                            while (iterator.hasNext()) {
                                HeadsetListener listener = (HeadsetListener) iterator.next();
                                listener.onConnected();
                            }
                        }
                    });
                } else if (e.equals("ENDSTATE")) {
                    // Like ENDINIT, this cancels the watchdog and sets state 2, but listeners get
                    // onDisconnected.
                    cancelClassicTimeout(BPHeadsetImpl.this);
                    setConnectedState(2);
                    mainHandler.post(new Runnable() {
                        @Override

                        public void run() {

                            Iterator iterator = listeners.iterator();

                            while (iterator.hasNext()) {
                                HeadsetListener listener = (HeadsetListener) iterator.next();
                                listener.onDisconnected();
                            }
                        }
                    });
                } else if (e.equals("MODE")) {
                    // The raw third argument is unboxed here rather than the lowercased string d,
                    // so this branch needs that argument to be an Integer.
                    mode = (int) dataValues[2];
                } else if (e.equals("SPEEDDIAL")) {
                    speedDial = d;
                } else if (e.equals("APPNAME")) {
                    appName = d;
                } else if (e.equals("APPKEY")) {
                    appKey = d;
                } else if (e.equals("MODEL")) {
                    hardwareVersion = d;
                } else if (e.equals("PBVERSION")) {
                    securityKey = d;
                }
            }

        }
    }

}
