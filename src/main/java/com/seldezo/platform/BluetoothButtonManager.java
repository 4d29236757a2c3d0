/*
 * Tracks Bluetooth Low Energy push-to-talk buttons. It loads known button descriptions from
 * bundled assets, scans through subclass-supplied platform scanners, opens and watches GATT
 * connections, and turns characteristic notifications into simulated PTT button events. Scan steps
 * run through a handler built on the main looper, whose delayed messages end scans and schedule LE
 * retries, and each overridden GATT callback reposts its work onto that handler. Shared
 * collections (known buttons, per-device GATT state, pending connections, scan lists, RSSI and
 * battery caches) are guarded by synchronizing on the collection itself. setEnabled must turn the
 * manager on first, because isGattAllowed, selectDevice and clearCache refuse to work while it is
 * inactive.
 */
package com.seldezo.platform;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.ClientService;
import com.seldezo.client.core.Contact;
import com.seldezo.client.core.PttButtonManager;
import com.seldezo.core.ActionSink;
import com.seldezo.core.AudioUtils;
import com.seldezo.core.LeScanMode;
import com.seldezo.core.bluetooth.AddressListener;
import com.seldezo.core.bluetooth.BleUtils;
import com.seldezo.core.bluetooth.ButtonManager;
import com.seldezo.core.bluetooth.ClickType;
import com.seldezo.core.bluetooth.GattDevice;
import com.seldezo.core.bluetooth.StatusListener;
import com.seldezo.core.Session.Listener;
import com.seldezo.platform.buttons.AinaButton;
import com.seldezo.platform.buttons.BleDeviceFilter;
import com.seldezo.platform.buttons.BluetoothLePttButton;
import com.seldezo.platform.buttons.BluetoothSppButton;
import com.seldezo.platform.input.KeyInputHandler;
import com.seldezo.platform.input.SimulatedPttButton;
import com.seldezo.pttbuttons.ButtonData;
import com.seldezo.pttbuttons.ButtonEvent;
import com.seldezo.ui.ContactNavigation;
import com.seldezo.ui.ListViews;

import app.device.Transform;
import app.session.ObjectArrayList;
import app.session.StringUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract base for the scanners that create returns. Subclasses supply startPlatformScan and
 * stopPlatformScan, and in this class onScanResult is where scan results enter.
 */
@TargetApi(18)

public abstract class BluetoothButtonManager implements ButtonManager, BleEventSink, Listener {
    /**
     * The reflective lookup runs at most once per process. bondMethodChecked stays true even when
     * the lookup failed, so from then on a null cachedBondMethod means bonding is skipped.
     */
    private static Method cachedBondMethod;
    private static boolean bondMethodChecked;
    /**
     * The button whose simulated event is being handled; consuming the event clears it.
     */
    private static volatile Contact activeButton;

    private final Context context;
    /**
     * classicScanning marks the discovery scan (isBtle false), whose results are reported to
     * listeners as new buttons. leScanning marks the reconnect scan, whose results only retry
     * stored ids. While either flag is set the platform scan keeps running.
     */
    private boolean classicScanning;
    private boolean leScanning;
    private final PttButtonManager settings;
    private final HandlerTimer handler;
    /**
     * Changed only by setEnabled. While false, isGattAllowed tears down any connection it checks,
     * and selectDevice and clearCache start nothing.
     */
    private boolean active;
    /**
     * Kept sorted by the name comparator, because inserts and lookups use the sorted helpers with
     * that order. Filled by the constructor's asset thread and by setButtons.
     */
    final ObjectArrayList knownButtons = new ButtonList();
    /**
     * One GattWrapper per device that getGattState has seen. disconnectDevice (when asked to),
     * setDeviceList and disconnectAll remove entries. isKnown requires an entry here as well as a
     * connected link.
     */
    final Map<BluetoothDevice, GattWrapper> gattByDevice = new HashMap<>();
    /**
     * Connections opened by connectMatching, keyed by the stored device id. They stop a second
     * connectGatt for the same id while one is open; closeGatt removes a GATT it closes.
     */
    final Map<String, BluetoothGatt> connectingGatts = new HashMap<>();
    /**
     * Devices already reported by a discovery scan, sorted by address. The list survives between
     * scans, and startScan replays it to listeners when a new discovery scan begins.
     */
    final ObjectArrayList scannedDevices = new ButtonList();
    /**
     * Devices seen in the current scan, sorted by address. startScan resets it, so onScanResult
     * evaluates each device once per scan.
     */
    final ObjectArrayList scanMatchedDevices = new ButtonList();
    /**
     * RSSI values are written only through storeRssi, so every stored value is negative. Battery
     * levels are written only from battery characteristic reads. Both maps are emptied only by
     * disconnectAll.
     */
    final Map<BluetoothDevice, Integer> rssiByDevice = new HashMap<>();
    final Map<BluetoothDevice, Integer> batteryLevelByDevice = new HashMap<>();
    /**
     * Devices disconnected on purpose. A DISCONNECTED callback removes the device from this set to
     * tell an intended disconnect (close the GATT) from an unexpected drop (retry).
     */
    final Set<BluetoothDevice> disconnectingDevices = new HashSet<>();
    private final List<StatusListener> listeners = new ArrayList<>();
    private final BroadcastReceiver stateReceiver;
    private boolean receiverRegistered;
    /**
     * AddressListeners. Adding the first one starts periodic RSSI and battery polling, and
     * removing the last one cancels it.
     */
    final List<AddressListener> callbacks = new ArrayList<>();
    /**
     * Id of the most recently scheduled polling task. onTimer ignores firings that carry any other
     * id.
     */
    private long extrasTaskId;
    /**
     * One callback object serves every GATT this class opens, so each callback method identifies
     * the device through its gatt argument.
     */
    private final BleGattCallback gattCallback = new BleGattCallback();
    /**
     * Holds queued GATT reads and notification setups. Read, write and descriptor callbacks call
     * resume on it, and disconnectDevice and disconnectAll drop its entries.
     */
    private final GattTransactionQueue gattQueue = new GattTransactionQueue();

    /**
     * The state receiver is only created here. addStatusListener registers it once the first
     * listener arrives. The asset thread runs at the same time as any early calls, so knownButtons
     * may still be empty just after construction.
     */
    BluetoothButtonManager(Context c, PttButtonManager buttonManager) {
        context = c;
        settings = buttonManager;
        // Built on the main looper. Posted runnables and the scan timeout messages that
        // handleMessage switches on go through this object.
        handler = new HandlerTimer(this, Looper.getMainLooper());
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, final Intent intent) {
                handleAdapterIntent(BluetoothButtonManager.this, intent);
            }
        };

        // Load the bundled descriptions of known hardware buttons
        new Thread(() -> {
            String[] files;
            try {
                // Every file in the ble asset folder is read. If the folder is missing or empty,
                // loading ends with a debug log and knownButtons is left for setButtons to fill.
                files = context.getAssets().list("ble");
                if ((files == null) || (files.length == 0)) {
                    App.getCoreSettings().logDebug("(BLE) Failed to load a local list of hardware buttons (empty folder)");
                    return;
                }
            } catch (IOException ex) {
                App.getCoreSettings().logDebug("(BLE) Failed to load a local list of hardware buttons" + ex);
                return;
            }
            for (String fileName : files) {
                try {
                    // Each file must be a JSON object holding a bluetoothle array. A parse error
                    // or a missing required field (name, buttonService, buttonCharacteristic,
                    // buttonMode) is caught per file, so only the rest of that file is lost;
                    // entries merged before the error stay.
                    JSONObject obj = new JSONObject(ListViews.readAssetText("ble/" + fileName));
                    JSONArray arr = obj.getJSONArray("bluetoothle");
                    // The whole file is merged under the list lock, so readers that also lock
                    // knownButtons never see it halfway through an insert.
                    synchronized (knownButtons) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject dev = arr.optJSONObject(i);
                            if (dev != null) {
                                String name = dev.getString("name");
                                String buttonService = dev.getString("buttonService");
                                String buttonCharacteristic = dev.getString("buttonCharacteristic");
                                int buttonMode = dev.getInt("buttonMode");
                                // When absent, preferSPP and automaticallyAddButton default to
                                // true and createBond defaults to false.
                                boolean preferSPP = dev.optBoolean("preferSPP", true);
                                boolean automaticallyAddButton = dev.optBoolean("automaticallyAddButton", true);
                                boolean createBond = dev.optBoolean("createBond", false);
                                GattDevice button = new GattDevice(name, buttonService, buttonCharacteristic, buttonMode, preferSPP, automaticallyAddButton, createBond);
                                // An entry whose name is already present replaces the old one at
                                // the same index, which keeps the sort order. The last entry read
                                // for a name wins, whether it comes from a later file, later in
                                // the same file, or from setButtons.
                                int index = AudioUtils.indexOfSortedWith(GattDevice.getNameComparator(), knownButtons, button);
                                if (index >= 0) {
                                    knownButtons.set(index, button);
                                } else {
                                    AudioUtils.insertIfAbsent(GattDevice.getNameComparator(), knownButtons, button);
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    App.getCoreSettings().logError("(BLE) Failed to load known device list from " + fileName, e);
                }

            }
        }).start();
    }

    public static void setActiveButton(Contact button) {
        activeButton = button;
    }

    /**
     * The scanner is chosen by platform level. API 21 or newer with the modern scan mode enabled
     * or forced gets ModernBleScanner. Any other level from 18 up gets LegacyBleScanner. Below 18
     * the result is null, so callers must handle a missing manager.
     */
    public static ButtonManager create(PttButtonManager buttonManager) {
        Context context = App.getContext();
        int sdk = Build.VERSION.SDK_INT;
        boolean modernScanner = LeScanMode.isModernApiEnabled() || LeScanMode.isModernApiForced();
        if (sdk >= 21 && modernScanner) {
            return new ModernBleScanner(context, buttonManager);
        }
        if (sdk >= 18) {
            return new LegacyBleScanner(context, buttonManager);
        }
        return null;
    }

    /**
     * On API 23 and newer the LE transport is requested explicitly, so dual-mode devices are
     * reached over LE. autoConnect true (connectMatching) waits for the device to come into range;
     * false (selectDevice) tries a direct connection. The GATT is returned but not stored here: it
     * becomes tracked when a callback calls getGattState.
     */
    @TargetApi(23)

    private BluetoothGatt connectGatt(final BluetoothDevice device, boolean autoConnect) {
        App.getCoreSettings().logWarning(new StringBuilder("(BLE) Connecting to device with MAC address = ").
                append(device.getAddress()).append("; name = ").append(device.getName()).toString());
        BluetoothGatt gatt;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, autoConnect, gattCallback);
        }
        if (gatt == null) {
            App.getCoreSettings().logDebug(new StringBuilder("(BLE) Connecting gatt was null with MAC address = ").
                    append(device.getAddress()).append("; name = ").append(device.getName()).toString());
        }
        // The client service is started only when this GATT already exposes the fixed
        // button-service UUID.
        if (hasButtonService(gatt)) {
            ClientService clientService = Analytics.getClientService();
            if (clientService != null) {
                clientService.start();
            }
        }
        return gatt;
    }

    /**
     * Returns false for a null or untracked device, which leaves closing the GATT to the caller
     * (isGattAllowed does this). removeFromGattMap drops the wrapper. reconnectWhenAvailable skips
     * both the disconnect call and the intended-disconnect mark, so the link stays with the GATT
     * for a reconnect. For every tracked device, queued transactions for its address are dropped.
     */
    private boolean disconnectDevice(BluetoothDevice device, boolean removeFromGattMap, boolean reconnectWhenAvailable) {
        if (device == null) {
            return false;
        }
        GattWrapper gatt;
        synchronized (gattByDevice) {
            gatt = gattByDevice.get(device);
            if (gatt == null) {
                return false;
            }
            App.getCoreSettings().logWarning("(BLE) Disconnecting from device with MAC address = " + device.getAddress() + "; name = " + device.getName() + "; removeFromGattMap = " + removeFromGattMap + "; reconnectWhenAvailable = " + reconnectWhenAvailable);
            if (removeFromGattMap) {
                gattByDevice.remove(device);
            }
        }
        // The device is marked before disconnect(). That way the DISCONNECTED callback sees the
        // mark, closes the GATT and does not count a reconnect attempt.
        if (!reconnectWhenAvailable) {
            synchronized (disconnectingDevices) {
                disconnectingDevices.add(device);
            }
            gatt.getGatt().disconnect();
        }
        // Queued reads or notification setups for this address would otherwise wait on a link that
        // is going away.
        gattQueue.removeForAddress(device.getAddress());
        return true;
    }

    /**
     * A GATT is allowed while the manager is active and either a discovery scan is running (any
     * device may be inspected) or its address equals a stored known id exactly. This comparison is
     * case-sensitive, unlike connectMatching. A rejected GATT is disconnected and untracked, or
     * closed outright if it was never tracked, and false tells the caller to stop handling it.
     */
    boolean isGattAllowed(BluetoothGatt gatt) {
        boolean matchedDevice = false;
        boolean scanForClassic = classicScanning;
        if (!scanForClassic) {
            List<BluetoothLePttButton> knownDevices = settings.getKnownDevices();
            if (knownDevices != null) {
                for (int i = 0; i < knownDevices.size(); i++) {
                    String deviceAddress = knownDevices.get(i).getId();
                    // A null stored id becomes empty, so it cannot match a non-empty address.
                    if (deviceAddress == null) {
                        deviceAddress = "";
                    }
                    if (deviceAddress.equals(gatt.getDevice().getAddress())) {
                        matchedDevice = true;
                        break;
                    }
                }
            }
        }
        if ((!scanForClassic && !matchedDevice) || !active) {
            App.getCoreSettings().logWarning(new StringBuilder("(BLE) Check gatt failed for device with MAC address = ").
                    append(gatt.getDevice().getAddress()).append("; name = ").append(gatt.getDevice().getName()).toString());
            if (!disconnectDevice(gatt.getDevice(), true, false)) {
                closeGatt(gatt);
            }
            return false;
        }
        return true;
    }

    /**
     * Get-or-create under the map lock, so concurrent callers for one device share a single
     * wrapper. Calling it is how a device becomes tracked and starts counting for isKnown.
     */
    static GattWrapper getGattState(BluetoothButtonManager manager, BluetoothGatt gatt) {
        GattWrapper gattState;
        synchronized (manager.gattByDevice) {
            gattState = manager.gattByDevice.get(gatt.getDevice());
            if (gattState == null) {
                gattState = new GattWrapper(gatt);
                manager.gattByDevice.put(gatt.getDevice(), gattState);
            }
        }
        return gattState;
    }

    /**
     * Close errors are swallowed so that the connectingGatts removal still runs. That removal
     * frees the id for a new connectMatching attempt. It removes by value, so the caller does not
     * need to know which id the GATT was stored under.
     */
    private void closeGatt(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        BluetoothDevice device = gatt.getDevice();
        App.getCoreSettings().logWarning(new StringBuilder("(BLE) Closing gatt with MAC address = ").
                append(device.getAddress()).append("; name = ").append(device.getName()).toString());
        try {
            gatt.close();
        } catch (Throwable t2) {
        }
        synchronized (connectingGatts) {
            connectingGatts.values().remove(gatt);
        }
    }

    /**
     * Acts only on API 18 or lower and returns at once on newer levels. Invocation errors are
     * ignored, so a failed bond shows only as the log line before it.
     */
    public static void createBond(BluetoothDevice device) {
        if ((device == null) || (Build.VERSION.SDK_INT > 18)) {
            return;
        }
        // The public createBond API is missing on old platforms, look it up by reflection
        if (!bondMethodChecked) {
            try {
                cachedBondMethod = device.getClass().getMethod("createBond", (Class[]) null);
            } catch (Throwable t) {
            }
            bondMethodChecked = true;
        }
        if (cachedBondMethod == null) {
            return;
        }
        App.getCoreSettings().logWarning(new StringBuilder("(BLE) Creating a bond with ").
                append(device.getName()).toString());
        try {
            cachedBondMethod.invoke(device, (Object[])null);
        } catch (Throwable t) {
        }
    }

    /**
     * Polls one device: an RSSI read, whose result arrives in onReadRemoteRssi, and a queued read
     * handled in onCharacteristicRead. Devices that isKnown rejects (untracked, or not connected)
     * are skipped.
     */
    private void readBatteryLevel(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        if (!isKnown(gatt.getDevice().getAddress())) {
            return;
        }
        gatt.readRemoteRssi();
        // Standard battery service and battery level characteristic. onCharacteristicRead compares
        // against the same characteristic string.
        gattQueue.queueRead(gatt, "0000180F-0000-1000-8000-00805F9B34FB", "00002A19-0000-1000-8000-00805F9B34FB");
    }

    /**
     * Flags the requested kind of scan and cancels that kind's pending timeout. The platform scan
     * starts only if neither kind was already running; a second kind joining a running scan just
     * shares it and gets no new timeout here. attempts counts LE retry rounds and travels in arg1
     * of the timeout message.
     */
    final void startScan(boolean isBtle, int attempts) {
        boolean wasScanning = classicScanning || leScanning;

        // The reset happens even when a scan is already running, so devices seen earlier are
        // evaluated again by onScanResult.
        synchronized (scanMatchedDevices) {
            scanMatchedDevices.reset();
        }

        if (isBtle) {
            if (!leScanning) {
                leScanning = true;
                handler.removeMessages(2);
            }
        } else {
            if (!classicScanning) {
                classicScanning = true;
                handler.removeMessages(1);
            }
        }

        if (wasScanning) {
            return;
        }

        App.getCoreSettings().logWarning("(BLE) Started scanning");

        if (!isBtle) {
            // Before a discovery scan, devices reported by earlier scans are announced to
            // listeners again. Passing true skips the tracked and duplicate checks in
            // onDeviceScanned.
            synchronized (scannedDevices) {
                for (int i = 0; i < scannedDevices.size(); i++) {
                    BluetoothDevice device = (BluetoothDevice) scannedDevices.get(i);
                    onDeviceScanned(device, true);
                }
            }
        }
        startPlatformScan();
        // The scan is stopped by a delayed message
        int msg = isBtle ? 2 : 1;
        // An LE scan (what 2) times out after 10 s and a discovery scan (what 1) after 5 min. arg1
        // carries attempts + 1, so a first LE scan started with attempts 0 times out with arg1 1.
        handler.sendMessageDelayed(handler.obtainMessage(msg, attempts + 1, 0), isBtle ? 10000L : 300000L);
    }

    /**
     * Clears one kind of scan and its timeout. The platform scan stops only when this call ends
     * the last running kind. Example: with both kinds running, stopScan(true) leaves the scan
     * going for the discovery kind.
     */
    final void stopScan(boolean isBtle) {
        boolean wasScanning = classicScanning || leScanning;
        if (isBtle) {
            if (leScanning) {
                leScanning = false;
                handler.removeMessages(2);
            }
        } else {
            if (classicScanning) {
                classicScanning = false;
                handler.removeMessages(1);
            }
        }
        if (!wasScanning) {
            return;
        }
        // Another kind is still running, so the shared platform scan must stay on.
        if (classicScanning || leScanning) {
            return;
        }
        App.getCoreSettings().logWarning("(BLE) Stopped scanning");
        stopPlatformScan();
    }

    /**
     * The concrete scanners implement these two methods. startScan and stopScan call them only on
     * the first start and the last stop.
     */
    protected abstract void startPlatformScan();
    protected abstract void stopPlatformScan();

    /**
     * deviceAddress null means all stored known devices. Otherwise only ids equal to it, ignoring
     * case. Returns true when some matching device is not currently known (connected and tracked),
     * whether or not a connection was started. With andConnect, each such device gets one
     * autoConnect GATT until that GATT is closed, deduplicated through connectingGatts.
     */
    private boolean connectMatching(String deviceAddress, boolean andConnect) {
        boolean any = false;
        List<BluetoothLePttButton> knownDevices = settings.getKnownDevices();
        if (knownDevices == null) {
            return false;
        }
        for (int i = 0; i < knownDevices.size(); i++) {
            BluetoothLePttButton device = knownDevices.get(i);
            String id = device.getId();
            // A null deviceAddress matches every stored device. Otherwise a null id compares as
            // empty and matches nothing.
            if ((deviceAddress != null) && (deviceAddress.compareToIgnoreCase((id == null) ? "" : id) != 0)) {
                continue;
            }
            if (!isKnown(id)) {
                if (andConnect) {
                    // The check and the insert happen under one lock, so two callers cannot open
                    // two GATTs for the same id.
                    synchronized (connectingGatts) {
                        if (!connectingGatts.containsKey(id)) {
                            BluetoothDevice btDevice = null;
                            // With an empty id or no adapter, btDevice stays null and no
                            // connection is tried. The device still sets any to true, so
                            // clearCache and handleMessage still scan for it.
                            if (!ImageUtils.isEmpty(id)) {
                                BluetoothAdapter adapter = getAdapter();
                                if (adapter != null) {
                                    btDevice = adapter.getRemoteDevice(id);
                                }
                            }
                            BluetoothGatt gatt = (btDevice != null) ? connectGatt(btDevice, true) : null;
                            if (gatt != null) {
                                connectingGatts.put(id, gatt);
                            }
                        }
                    }
                }
                any = true;
            }
        }
        return any;
    }

    /**
     * Runs a poll for every tracked GATT while holding the map lock. readBatteryLevel's isKnown
     * takes the same lock again, which Java monitors allow on the same thread.
     */
    private void readAllRssi() {
        synchronized (gattByDevice) {
            for (GattWrapper wrapper : gattByDevice.values()) {
                readBatteryLevel(wrapper.getGatt());
            }
        }
    }

    /**
     * Only ACTION_STATE_CHANGED is acted on. A state missing from the intent arrives as
     * Integer.MIN_VALUE. Listeners are called from the handler, under the listeners lock, with the
     * previous state first.
     */
    static void handleAdapterIntent(final BluetoothButtonManager manager, final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (!ImageUtils.isEmpty(action)) {
                if (action.equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                    int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, Integer.MIN_VALUE);
                    App.getCoreSettings().logWarning("(BLE) Bluetooth state changed from " + prevState + " to " + state);
                    manager.handler.post(() -> {
                        synchronized (manager.listeners) {
                            for (final StatusListener listener : manager.listeners) {
                                listener.onSignalChanged(prevState, state);
                            }
                        }
                    });
                }
            }
        }
    }

    private void cancelExtrasUpdates() {
        TimerManager.getInstance().isPending(extrasTaskId);
    }

    /**
     * Known means all of these: a non-empty address, API 19 or newer, a tracked wrapper for the
     * device, and a GATT connection state of connected from BluetoothManager. A tracked device
     * that is connecting or retrying therefore counts as not known.
     */
    @Override
    public boolean isKnown(String deviceAddress) {
        if (ImageUtils.isEmpty(deviceAddress)) {
            return false;
        }
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            return false;
        }
        BluetoothManager manager = getManager();
        if (manager == null) {
            return false;
        }
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            return false;
        }
        BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
        if (device == null) {
            return false;
        }
        synchronized (gattByDevice) {
            if (!gattByDevice.containsKey(device)) {
                return false;
            }
        }
        return manager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Only the first callback triggers an immediate poll and schedules the next one; later
     * callbacks share the running schedule.
     */
    @Override
    public void addHandler(AddressListener callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
        if (callbacks.size() == 1) {
            readAllRssi();
            startExtrasUpdates();
        }
    }

    /**
     * Keeps only tracked devices whose address appears in addresses (exact string match). Every
     * other device gets an intended disconnect. removeFromGattMap is false, and the removals
     * happen after the loop, because removing during the keySet iteration would throw
     * ConcurrentModificationException.
     */
    @Override
    public void setDeviceList(List<String> addresses) {
        synchronized (gattByDevice) {
            ArrayList<BluetoothDevice> devicesToRemove = new ArrayList<>();
            for (BluetoothDevice device : gattByDevice.keySet()) {
                if (!addresses.contains(device.getAddress())) {
                    disconnectDevice(device, false, false);
                    devicesToRemove.add(device);
                }
            }
            for (BluetoothDevice device : devicesToRemove) {
                gattByDevice.remove(device);
            }
        }
    }

    /**
     * Matches with the prefix comparator rather than the exact name comparator. A null or empty
     * name returns null without taking the lock.
     */
    public GattDevice findButton(String deviceName) {
        if (ImageUtils.isEmpty(deviceName)) {
            return null;
        }
        synchronized (knownButtons) {
            return (GattDevice) AudioUtils.findSortedWith(GattDevice.getPrefixComparator(), knownButtons, deviceName);
        }
    }

    /**
     * Runs on the handler. A firing whose id is not the current extrasTaskId is dropped. Otherwise
     * the method polls all devices and schedules the next task, so each firing sets up the
     * following one 5 s later.
     */
    @Override
    public void onTimer(long id) {
        handler.post(() -> {
            if (extrasTaskId != id) {
                return;
            }
            readAllRssi();
            startExtrasUpdates();
        });
    }

    @Override
    public boolean isAvailable() {
        return active;
    }

    protected BluetoothAdapter getAdapter() {
        BluetoothManager manager = getManager();
        if (manager == null) {
            return null;
        }
        return manager.getAdapter();
    }

    /**
     * Connects LE devices that the system lists as GATT-connected or bonded, when they match a
     * button description and pass the given filter. It does nothing during a discovery scan. Each
     * candidate needs a name, the LE-only device type, and a primary description found by name
     * prefix; a face device is skipped while the BLE setting is on.
     */
    @Override
    public void setFilter(@NonNull Transform<ButtonData, Boolean> transform) {
        if (classicScanning) {
            App.getCoreSettings().logWarning("(BLE) Not creating PTT buttons for known paired devices (scanning is already in progress)");
            return;
        }
        BluetoothManager manager = getManager();
        if (manager == null) {
            return;
        }
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        List<BluetoothDevice> connected = null;
        Set<BluetoothDevice> paired = null;
        try {
            connected = new ArrayList<>(manager.getConnectedDevices(BluetoothProfile.GATT));
        } catch (Throwable ignored) {
        }
        try {
            paired = adapter.getBondedDevices();
        } catch (Throwable ignored) {
        }
        // If the connected list could not be read, the bonded set alone is used. A device that is
        // both connected and bonded is visited twice; on the second pass connectingGatts or
        // isKnown stops a second GATT from opening.
        if (connected == null) {
            connected = new ArrayList<>((paired != null) ? paired.size() : 0);
        }
        if (paired != null) {
            connected.addAll(paired);
        }
        for (BluetoothDevice device : connected) {
            if (device == null) {
                continue;
            }
            int deviceType;
            String deviceName;
            try {
                deviceType = device.getType();
                deviceName = device.getName();
            } catch (Throwable ignored) {
                continue;
            }
            // DEVICE_TYPE_LE excludes dual-mode devices as well as classic ones.
            if (ImageUtils.isEmpty(deviceName) || deviceType != BluetoothDevice.DEVICE_TYPE_LE) {
                continue;
            }
            // CODA buttons are left to their own app when it is installed
            boolean isCodaClick = (StringUtils.compareIgnoreCaseNullSafe(deviceName, "CODAClick") == 0) || (StringUtils.compareIgnoreCaseNullSafe(deviceName, "CODAWheel") == 0);
            if (isCodaClick) {
                boolean isCodaClient = false;
                try {
                    // getApplicationInfo throws when the package is not installed, and the catch
                    // turns that into false.
                    isCodaClient = context.getPackageManager().getApplicationInfo("kr.co.enus.android.button", 0) != null;
                } catch (Throwable ignored) {
                }
                if (isCodaClient) {
                    continue;
                }
            }
            GattDevice button;
            synchronized (knownButtons) {
                button = (GattDevice) AudioUtils.findSortedWith(GattDevice.getPrefixComparator(), knownButtons, deviceName);
            }
            if ((button == null) || !button.isPrimary() || (button.isFaceDevice() && isBleSettingEnabled())) {
                continue;
            }
            // The mode follows the description's click type: Toggle gives TOGGLE, Special gives
            // SPECIAL, and anything else gives hold-to-talk. onCharacteristicChanged uses the same
            // mapping.
            Contact.Mode mode = Contact.Mode.HOLD_TO_TALK;
            if (button.getType() == ClickType.Toggle) {
                mode = Contact.Mode.TOGGLE;
            } else if (button.getType() == ClickType.Special) {
                mode = Contact.Mode.SPECIAL;
            }
            String address = device.getAddress();
            BluetoothLePttButton b = button.isFaceDevice()
                    ? new AinaButton(address, button.getName(), mode, true)
                    : new BluetoothLePttButton(address, button.getName(), mode, true);
            // The transform is cast to BleDeviceFilter, so callers must pass that type. A false
            // result skips the device.
            if (!((Boolean) ((BleDeviceFilter) transform).apply(b)).booleanValue()) {
                continue;
            }
            // A bond is attempted only for a secure description that is not already bonded, or
            // when the bonded set was unavailable. createBond itself acts only on API 18 or lower.
            if (((paired == null) || !paired.contains(device))
                    && button.isSecure()) {
                createBond(device);
            }
            connectMatching(address, true);
        }
    }

    /**
     * Opens a direct (non-autoConnect) GATT for one address. It refuses when the manager is
     * inactive, the device is already connected and tracked, or a connection is in progress.
     */
    @Override
    public void selectDevice(String address) {
        if (ImageUtils.isEmpty(address)) {
            return;
        }
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            return;
        }
        if (!active) {
            App.getCoreSettings().logWarning("(BLE) Ignored connect command, not active");
            return;
        }
        if (isKnown(device.getAddress())) {
            App.getCoreSettings().logWarning("(BLE) Ignored connect command; already connected");
            return;
        }
        if (isPaired(device.getAddress())) {
            App.getCoreSettings().logWarning("(BLE) Ignored connect command; already connecting");
            return;
        }
        // A mark left over from an earlier intended disconnect would make a later drop of this new
        // connection look intended, so the GATT would be closed instead of retried.
        synchronized (disconnectingDevices) {
            disconnectingDevices.remove(device);
        }
        // The connection is opened on the handler. Its GATT is not kept here; it becomes tracked
        // when a callback calls getGattState.
        handler.post(new GattRunnable() {
            @Override
            public void execute() {
                connectGatt(device, false);
            }
        });
    }

    protected BluetoothManager getManager() {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Only negative readings are stored. Zero or positive values return false, which also stops
     * onReadRemoteRssi from notifying listeners. Example: -67 is stored, 0 is dropped.
     */
    boolean storeRssi(BluetoothDevice device, int rssi) {
        if (device == null) {
            return false;
        }
        if (rssi >= 0) {
            return false;
        }
        synchronized (rssiByDevice) {
            rssiByDevice.put(device, rssi);
            return true;
        }
    }

    /**
     * Runs a callback the handler delivers; it is already on the handler's thread.
     */
    @Override
    public void postToUi(Runnable r) {
        if (r != null) {
            r.run();
        }
    }

    /**
     * what 1 ends a discovery scan. what 2 ends an LE scan and, while arg1 is below 2, schedules
     * what 3 after 5 s with the same arg1. what 3 rescans only if some stored device is still not
     * known. Example from attempts 0: timeout arg1 1, retry startScan(true, 1), timeout arg1 2,
     * and no further retry.
     */
    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                stopScan(false);
                break;
            case 2:
                stopScan(true);
                if (message.arg1 < 2) {
                    handler.sendMessageDelayed(handler.obtainMessage(3, message.arg1, 0), 5000L);
                }
                break;
            case 3:
                if (connectMatching(null, false)) {
                    startScan(true, message.arg1);
                }
                break;
        }
    }

    /**
     * Reports whether the adapter is switched on, with any error treated as off. This is separate
     * from active, which only setEnabled changes.
     */
    @Override
    public boolean isEnabled() {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            return false;
        }
        try {
            return adapter.isEnabled();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Only flips the flag. It neither scans nor disconnects, so existing links are dropped when
     * isGattAllowed next checks them in a callback.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.active = enabled;
    }

    /**
     * Intended disconnect of one tracked device that also removes its wrapper. An untracked
     * address is a no-op.
     */
    @Override
    public void forgetDevice(String address) {
        if (ImageUtils.isEmpty(address)) {
            return;
        }
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            return;
        }
        disconnectDevice(device, true, false);
    }

    /**
     * During an LE-only scan, a result just retries a connection by address. During a discovery
     * scan, a device is reported only if it is untracked, has an address, is not in
     * scannedDevices, is new in this scan, and matches a description either by advertised service
     * or by name prefix.
     */
    void onScanResult(BluetoothDevice device, int rssi, List<BluetoothGattService> services) {
        if (!classicScanning && leScanning) {
            connectMatching(device.getAddress(), true);
            return;
        }
        if (!classicScanning) {
            return;
        }
        synchronized (gattByDevice) {
            if (gattByDevice.get(device) != null) {
                return;
            }
            if (ImageUtils.isEmpty(device.getAddress())) {
                return;
            }
        }
        synchronized (scannedDevices) {
            int i = AudioUtils.indexOfSortedWith(BleUtils.getAddressComparator(), scannedDevices, device);
            if (i >= 0) {
                return;
            }
        }
        boolean added;
        synchronized (scanMatchedDevices) {
            added = AudioUtils.insertIfAbsent(BleUtils.getAddressComparator(), scanMatchedDevices, device);
        }
        if (!added) {
            return;
        }
        GattDevice knownButton = null;
        // Service matching is tried first when the scan record carries services. A device that
        // advertises none can still qualify by name.
        if ((services != null) && (!services.isEmpty())) {
            synchronized (knownButtons) {
                for (int i = 0; i < knownButtons.size(); i++) {
                    GattDevice button = (GattDevice) knownButtons.get(i);
                    if (button.hasMatchingService(services)) {
                        knownButton = button;
                        break;
                    }
                }
            }
        }
        boolean isKnownButton = knownButton != null;
        if (!isKnownButton) {
            String deviceName = device.getName();
            GattDevice match = findButton(deviceName);
            isKnownButton = match != null;
        }
        if (isKnownButton) {
            // Caching the scan RSSI lets getSignalLevel answer before any GATT read has happened.
            storeRssi(device, rssi);
            onDeviceScanned(device, false);
        }
    }

    /**
     * Reports only the discovery scan. An LE reconnect scan running alone reads as not scanning.
     */
    @Override
    public boolean isScanning() {
        return classicScanning;
    }

    /**
     * isPaired true (the replay from startScan) skips the tracked and duplicate checks. false adds
     * the device to scannedDevices. A duplicate only logs, and listeners are still notified on the
     * handler in both cases.
     */
    void onDeviceScanned(BluetoothDevice device, boolean isPaired) {
        if (!isPaired) {
            GattWrapper wrapper;
            synchronized (gattByDevice) {
                wrapper = gattByDevice.get(device);
            }
            if (wrapper != null) {
                App.getCoreSettings().logWarning("(BLE) Ignored scanned device; already connected");
                return;
            }
            if (ImageUtils.isEmpty(device.getAddress())) {
                App.getCoreSettings().logWarning("(BLE) Ignored scanned device; null address");
                return;
            }
            synchronized (scannedDevices) {
                boolean added = AudioUtils.insertIfAbsent(BleUtils.getAddressComparator(), scannedDevices, device);
                if (!added) {
                    App.getCoreSettings().logWarning("(BLE) Ignored scanned device; found match");
                }
            }
        }
        App.getCoreSettings().logWarning(new StringBuilder("(BLE) Scanned device with MAC address = ").
                append(device.getAddress()).append("; name = ").append(device.getName()).toString());
        handler.post(() -> {
            synchronized (listeners) {
                for (final StatusListener listener : listeners) {
                    listener.onDeviceStatus(device.getAddress(), device.getName());
                }
            }
        });
    }

    /**
     * The first listener registers the adapter-state receiver, and receiverRegistered stops a
     * second registration. removeStatusListener unregisters it when the last listener leaves.
     */
    @Override
    public void addStatusListener(StatusListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
            if ((listeners.size() == 1) && !receiverRegistered && (stateReceiver != null)) {
                IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                context.registerReceiver(stateReceiver, filter);
                receiverRegistered = true;
            }
        }
    }

    /**
     * Returns the last level read, or null when there is no adapter or no read has stored a value
     * for the device. Levels are not cleared on disconnect; only disconnectAll clears them.
     */
    @Override
    public Integer getBatteryLevel(String address) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            return null;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            return null;
        }
        synchronized (batteryLevelByDevice) {
            return batteryLevelByDevice.get(device);
        }
    }

    /**
     * Full reset. Each tracked GATT gets an intended disconnect and is closed, pending autoConnect
     * GATTs are closed, and every queue, mark, scan list and cache is emptied. disconnectDevice
     * gets removeFromGattMap false because the map is being iterated, and clear() removes the
     * entries afterwards.
     */
    @Override
    public void disconnectAll() {
        synchronized (gattByDevice) {
            for (BluetoothDevice device : gattByDevice.keySet()) {
                BluetoothGatt gatt = gattByDevice.get(device).getGatt();
                disconnectDevice(device, false, false);
                closeGatt(gatt);
            }
            gattByDevice.clear();
        }
        synchronized (connectingGatts) {
            // The loop iterates over a copy because closeGatt removes from connectingGatts. The
            // lock is reentrant, so closeGatt's own synchronization on the same map does not
            // block.
            for (BluetoothGatt gatt : new ArrayList<>(connectingGatts.values())) {
                closeGatt(gatt);
            }
        }
        gattQueue.clear();
        // The marks added by the disconnects above are cleared too. Their later DISCONNECTED
        // callbacks find neither a mark nor a wrapper and just close the GATT; prevState stays 0,
        // so no error is reported.
        synchronized (disconnectingDevices) {
            disconnectingDevices.clear();
        }
        synchronized (scannedDevices) {
            scannedDevices.reset();
        }
        synchronized (scanMatchedDevices) {
            scanMatchedDevices.reset();
        }
        synchronized (rssiByDevice) {
            rssiByDevice.clear();
        }
        synchronized (batteryLevelByDevice) {
            batteryLevelByDevice.clear();
        }
    }

    /**
     * Returns true when the device should be treated as a button. That is the case when it is
     * already stored (the id matches the address, or the stored name matches the name, both
     * ignoring case), or when a description found for the name reports isEnabled false and is not
     * a face device held back by the BLE setting.
     */
    @Override
    public boolean pairDevice(String name, String address) {
        List<BluetoothLePttButton> knownDevices = settings.getKnownDevices();
        if (knownDevices != null) {
            for (Contact button : knownDevices) {
                String id = button.getId();
                if (id == null) {
                    id = "";
                }
                if (id.equalsIgnoreCase(address)) {
                    App.getCoreSettings().logWarning("(BLE) Found existing button match for MAC address = " + address + "; name = " + name);
                    return true;
                }
                id = button.getName();
                if (id == null) {
                    id = "";
                }
                if (id.equalsIgnoreCase(name)) {
                    App.getCoreSettings().logWarning("(BLE) Found existing button match for MAC address = " + address + "; name = " + name);
                    return true;
                }
            }
        }
        // Names starting with APTT or BRPTT are looked up by prefix; all other names need an exact
        // match under the name comparator.
        boolean codaClick = StringUtils.startsWithIgnoreCase(name, "APTT") || StringUtils.startsWithIgnoreCase(name, "BRPTT");
        GattDevice button;
        synchronized (knownButtons) {
            button = (GattDevice) AudioUtils.findSortedWith(codaClick ? GattDevice.getPrefixComparator() : GattDevice.getNameComparator(), knownButtons, name);
        }
        if ((button != null) && (!button.isEnabled() && (!button.isFaceDevice() || !isBleSettingEnabled()))) {
            App.getCoreSettings().logWarning("(BLE) Found device match for MAC address = " + address + "; name = " + name);
            return true;
        }
        return false;
    }

    /**
     * True only while the GATT connection state is connecting. Unlike isKnown, it needs no tracked
     * wrapper. selectDevice uses it to avoid opening a second connection.
     */
    @Override
    public boolean isPaired(String deviceAddress) {
        if (ImageUtils.isEmpty(deviceAddress)) {
            return false;
        }
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            return false;
        }
        BluetoothManager manager = getManager();
        if (manager == null) {
            return false;
        }
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            return false;
        }
        BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
        if (device == null) {
            return false;
        }
        return (manager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTING);
    }

    /**
     * Reports whether the hardware has the BLE feature on API 18 or newer, not whether the adapter
     * is on; isEnabled covers that.
     */
    @Override
    public boolean isBluetoothOn() {
        if (Build.VERSION.SDK_INT < 18) {
            return false;
        }
        return ListViews.hasSystemFeature2("android.hardware.bluetooth_le");
    }

    /**
     * Deferred to the handler as a StopScanTask, the same way startScan defers to a StartScanTask.
     */
    @Override
    public void stopScan() {
        handler.post(new StopScanTask(this, false));
    }

    /**
     * Last stored RSSI for the device, from a scan or a GATT read, or null if none.
     */
    @Override
    public Integer getSignalLevel(String address) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            return null;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            return null;
        }
        synchronized (rssiByDevice) {
            return rssiByDevice.get(device);
        }
    }

    /**
     * Starts reconnection, but only while active and with the adapter on. Autoconnect GATTs are
     * opened for every stored device that is not yet known. If any such device exists, an LE scan
     * is posted so its advertisements can retry the connection.
     */
    @Override
    public void clearCache() {
        if (!active || !isEnabled()) {
            return;
        }
        if (!connectMatching(null, true)) {
            return;
        }
        handler.post(new StartScanTask(this, true));
    }

    /**
     * Merges descriptions using the same replace-or-insert rule as asset loading, locking per
     * entry. Entries without a name are skipped. A null array throws on the for-each.
     */
    @Override
    public void setButtons(GattDevice[] buttons) {
        for (GattDevice button : buttons) {
            if (ImageUtils.isEmpty(button.getName())) {
                continue;
            }
            synchronized (knownButtons) {
                int index = AudioUtils.indexOfSortedWith(GattDevice.getNameComparator(), knownButtons, button);
                if (index >= 0) {
                    knownButtons.set(index, button);
                } else {
                    AudioUtils.insertIfAbsent(GattDevice.getNameComparator(), knownButtons, button);
                }
            }
        }
    }

    @Override
    public void startScan() {
        handler.post(new StartScanTask(this, false));
    }

    /**
     * Polling stops only when the removed callback was present and was the last one.
     */
    @Override
    public void removeHandler(AddressListener callback) {
        synchronized (callbacks) {
            if (callbacks.remove(callback)) {
                if (callbacks.size() == 0) {
                    cancelExtrasUpdates();
                }
            }
        }
    }

    /**
     * The receiver is unregistered when the last listener leaves. receiverRegistered guards the
     * call, because unregistering a receiver that is not registered throws.
     */
    @Override
    public void removeStatusListener(StatusListener listener) {
        synchronized (listeners) {
            if (listeners.remove(listener) && (listeners.size() == 0)) {
                if (receiverRegistered && (stateReceiver != null)) {
                    context.unregisterReceiver(stateReceiver);
                    receiverRegistered = false;
                }
                cancelExtrasUpdates();
            }
        }
    }

    /**
     * Replaces any earlier task and records the new id, so later firings of the old task are
     * ignored by onTimer. The next poll is due 5 s from now.
     */
    private void startExtrasUpdates() {
        cancelExtrasUpdates();
        final long UPDATE_TIME_MS = 5000;
        extrasTaskId = TimerManager.getInstance().scheduleTask(UPDATE_TIME_MS, 0, this, "btle extras updates");
    }

    /**
     * True when the GATT exposes the service with this fixed UUID. connectGatt starts the client
     * service for such devices, and onCharacteristicChanged filters their states.
     */
    private boolean hasButtonService(BluetoothGatt gatt) {
        String uuid = BleUtils.toFullUuid("95665A00-8704-11E5-960C-0002A5D5C51B");
        if (uuid == null) {
            return false;
        }
        return BleUtils.findService(gatt, uuid) != null;
    }

    /**
     * Match order: exact name, then name prefix, then the first description whose service and
     * button characteristic both exist on the GATT and that pass hasMatchingService and
     * matchesAddress. Here GattDevice.getUuid supplies the service id and getAddress the
     * characteristic id. The third pass can only succeed after service discovery has filled the
     * GATT's service list.
     */
    GattDevice findButtonForGatt(BluetoothGatt gatt) {
        GattDevice button = null;
        synchronized (knownButtons) {
            if (!ImageUtils.isEmpty(gatt.getDevice().getName())) {
                button = (GattDevice) AudioUtils.findSortedWith(GattDevice.getNameComparator(), knownButtons, gatt.getDevice().getName());
            }
            if (button == null) {
                if (!ImageUtils.isEmpty(gatt.getDevice().getName())) {
                    button = (GattDevice) AudioUtils.findSortedWith(GattDevice.getPrefixComparator(), knownButtons, gatt.getDevice().getName());
                }
                if (button == null) {
                    // Fall back to matching by the advertised service and characteristic
                    for (int i = 0; i < knownButtons.size(); i++) {
                        GattDevice knownDevice = (GattDevice) knownButtons.get(i);
                        BluetoothGattService service = BleUtils.findService(gatt, knownDevice.getUuid());
                        if (service == null) {
                            continue;
                        }
                        BluetoothGattCharacteristic characteristic = BleUtils.findCharacteristic(service, knownDevice.getAddress());
                        if (characteristic == null) {
                            continue;
                        }
                        if (!knownDevice.hasMatchingService(gatt.getServices())) {
                            continue;
                        }
                        if (!knownDevice.matchesAddress(characteristic.getUuid().toString())) {
                            continue;
                        }
                        button = knownDevice;
                        break;
                    }
                }
            }
        }
        if (button == null) {
            App.getCoreSettings().logDebug(new StringBuilder("(BLE) Failed to find matching device; MAC address = ").
                    append(gatt.getDevice().getAddress()).append("; name = ").append(gatt.getDevice().getName()).toString());
        }
        return button;
    }

    /**
     * When true, face devices are excluded from setFilter, from automatic adding in
     * onCharacteristicChanged, and from the description match in pairDevice.
     */
    private boolean isBleSettingEnabled() {
        return App.getConfig().getBleSetting().getValue();
    }

    /**
     * True when the GATT exposes this second fixed service. onCharacteristicChanged then reads the
     * state byte as button codes rather than plain press and release.
     */
    static boolean hasCustomService(final BluetoothButtonManager manager, final BluetoothGatt gatt) {
        String uuid = BleUtils.toFullUuid("127FACE1-CB21-11E5-93D0-0002A5D5C51B");
        if (uuid == null) {
            return false;
        }
        return BleUtils.findService(gatt, uuid) != null;
    }

    /**
     * Every callback reposts its work to the handler, so connection state, caches and the
     * transaction queue are changed there rather than on the binder thread that delivers the
     * callback.
     */
    private class BleGattCallback extends BluetoothGattCallback {
        /**
         * Turns the first byte of a notification into a simulated PTT event. Events are built only
         * in adding mode, or for a stored button that isButtonSupported rejects; a stored,
         * supported button gets no event here. In adding mode a missing button object is created
         * for this event. GATTs that are not allowed, and devices without a matching description,
         * are dropped.
         */
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            handler.post(new GattRunnable() {
                @Override
                public void execute() {
                    final int special = 4;
                    final int toggle = 2;
                    final ClickType TYPE_SPECIAL = ClickType.Special;
                    ClientCore core = App.getClient();
                    if (core == null) {
                        return;
                    }
                    if (!isGattAllowed(gatt)) {
                        return;
                    }
                    // Makes sure a notifying device is tracked even if its wrapper had been
                    // removed.
                    getGattState(BluetoothButtonManager.this, gatt);
                    GattDevice button = findButtonForGatt(gatt);
                    if (button == null) {
                        return;
                    }
                    String deviceName = button.getName();
                    if (ImageUtils.isEmpty(deviceName)) {
                        deviceName = button.getName();
                    }
                    // Only byte 0 is read, as an unsigned value from 0 to 255. null means the
                    // value is empty.
                    Integer rawState = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    if (rawState == null) {
                        App.getCoreSettings().logDebug(new StringBuilder("(BLE) Gatt characteristic change ignored (null state); MAC address = ").
                                append(gatt.getDevice().getAddress()).append("; name = ").append(deviceName).append("; characteristic = ").append(characteristic.getUuid().toString()).toString());
                        return;
                    }
                    int state = rawState;
                    int custom = 0;
                    // For devices with the button service, notifications are ignored while a
                    // client service exists; otherwise only states 0 and 1 pass.
                    if (hasButtonService(gatt)) {
                        if (Analytics.getClientService() != null) {
                            return;
                        }
                        if ((state != 1) && (state != 0)) {
                            return;
                        }
                    }
                    // Special-type buttons ignore state 0.
                    if ((button.getType() == TYPE_SPECIAL) && (state == 0)) {
                        return;
                    }
                    KeyInputHandler inputHandler = Analytics.getKeyInputHandler();
                    if (inputHandler == null) {
                        return;
                    }
                    boolean adding = inputHandler.getMode() == KeyInputHandler.Mode.ADDING;
                    SimulatedPttButton event = null;
                    ButtonEvent.State eventStarted = ButtonEvent.State.PRESSED;
                    ButtonEvent.State eventStopped = ButtonEvent.State.RELEASED;
                    Contact.Mode modePttHold = Contact.Mode.HOLD_TO_TALK;
                    Contact.Mode modeToggle = Contact.Mode.TOGGLE;
                    Contact.Mode modeSpecial = Contact.Mode.SPECIAL;
                    // The stored button is looked up by the GATT's address. When it is missing in
                    // adding mode, one may be created below.
                    Contact device = App.getPttButtons().getDevice(gatt.getDevice().getAddress());
                    if (adding || (device != null && !App.getPttButtons().isButtonSupported(device))) {
                        if (device == null) {
                            BluetoothDevice native_device = gatt.getDevice();
                            boolean add = true;
                            // Face devices are not added while the BLE setting is on. Other
                            // buttons are not added when a stored classic button has the same name
                            // (compared case-sensitively).
                            if (button.isFaceDevice() && isBleSettingEnabled()) {
                                add = false;
                            } else {
                                // Skip buttons that are already known as classic Bluetooth buttons
                                List<BluetoothSppButton> btDevices = settings.getDevices();
                                if (btDevices != null) {
                                    for (int j = 0; j < btDevices.size(); j++) {
                                        BluetoothSppButton btDevice = btDevices.get(j);
                                        if (StringUtils.compareNullSafe(btDevice.getName(), button.getName()) == 0) {
                                            add = false;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (add) {
                                App.getCoreSettings().logWarning(new StringBuilder("(BLE) New BLE button with MAC address = ").
                                        append(native_device.getAddress()).append("; name = ").append(native_device.getName()).toString());
                                device = button.isFaceDevice()
                                        ? new AinaButton(native_device.getAddress(), button.getName(), (button.getType() == ClickType.Toggle) ? Contact.Mode.TOGGLE : (button.getType() == TYPE_SPECIAL ? Contact.Mode.SPECIAL : Contact.Mode.HOLD_TO_TALK), true)
                                        : new BluetoothLePttButton(native_device.getAddress(), button.getName(), (button.getType() == ClickType.Toggle) ? Contact.Mode.TOGGLE : (button.getType() == TYPE_SPECIAL ? Contact.Mode.SPECIAL : Contact.Mode.HOLD_TO_TALK), true);
                            }
                        }
                        if (device == null) {
                            return;
                        }
                        // custom is passed into the event. For custom-service devices, state 4
                        // gives 1 and state 2 gives 2; every other case leaves it 0.
                        if (hasCustomService(BluetoothButtonManager.this, gatt)) {
                            if (state == special) {
                                custom = 1;
                            } else if (state == toggle) {
                                custom = toggle;
                            }
                        }
                        // States the custom service does not handle itself go through the generic handling
                        boolean generic = true;
                        if (hasCustomService(BluetoothButtonManager.this, gatt)) {
                            generic = false;
                            // For custom-service devices, states with bit 0x80 set are ignored, as
                            // is a repeat of the state last stored in the description's index. 2
                            // is a press and 0 a release (a release while adding is dropped).
                            // Outside adding mode, 8 and 16 move the contact selection without
                            // storing the index. Other values fall through to generic handling.
                            // Example: 2 then 2 yields one press; 8 then 8 moves back two
                            // contacts.
                            if ((state & 0x80) == 0) {
                                if (button.getIndex() != state) {
                                    if (adding || ((state != 8) && (state != 16))) {
                                        if ((state == toggle) || (state == 0)) {
                                            boolean isPressCharacteristic = state == toggle;
                                            button.setIndex(state);
                                            if (isPressCharacteristic) {
                                                event = new SimulatedPttButton(device, eventStarted, custom);
                                            } else if (!adding) {
                                                event = new SimulatedPttButton(device, eventStopped, custom);
                                            } else {
                                                App.getCoreSettings().logDebug(new StringBuilder("(BLE) Gatt characteristic change ignored (release without press while adding); MAC address = ").
                                                        append(gatt.getDevice().getAddress()).toString());
                                            }
                                        } else {
                                            generic = true;
                                        }
                                    } else {
                                        // 8 selects the previous contact, 16 the next one
                                        if (state == 8) {
                                            app.roster.Contact contact = ContactNavigation.previousContact(core.getWorkQueue().getContact());
                                            if (contact != null) {
                                                core.setSelectedContact(contact, null, null);
                                                ActionSink as = core.getActionSink();
                                                if (as != null) {
                                                    as.playMessage(contact);
                                                }
                                            }
                                        } else {
                                            app.roster.Contact contact = ContactNavigation.nextContact(core.getWorkQueue().getContact());
                                            if (contact != null) {
                                                core.setSelectedContact(contact, null, null);
                                                ActionSink as = core.getActionSink();
                                                if (as != null) {
                                                    as.playMessage(contact);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Generic path: stores the state, then, while active, maps it by the
                        // stored button's mode. For hold-to-talk, 0 or 0x30 is a release and any
                        // other value is a press. Toggle and special modes build the
                        // released-state event for every state.
                        if (generic) {
                            button.setIndex(state);
                            if (isAvailable()) {
                                Contact.Mode mode = device.getMode();
                                if (mode != null) {
                                    if (mode == modePttHold) {
                                        if ((state == 0) || (state == 0x30)) {
                                            App.getCoreSettings().logWarning("(BLE) Button released (BLE, hold to talk)");
                                            if (!adding) {
                                                event = new SimulatedPttButton(device, eventStopped, custom);
                                            } else {
                                                App.getCoreSettings().logDebug(new StringBuilder("(BLE) Gatt characteristic change ignored (release without press while adding); MAC address = ").
                                                        append(gatt.getDevice().getAddress()).toString());
                                            }
                                        } else {
                                            App.getCoreSettings().logWarning("(BLE) Button pressed (BLE, hold to talk)");
                                            event = new SimulatedPttButton(device, eventStarted, custom);
                                        }
                                    } else if (mode == modeToggle) {
                                        App.getCoreSettings().logWarning("(BLE) Button toggled (BLE, toggle)");
                                        event = new SimulatedPttButton(device, eventStopped, custom);
                                    } else if (mode == modeSpecial) {
                                        App.getCoreSettings().logWarning("(BLE) Button toggled (BLE, special)");
                                        event = new SimulatedPttButton(device, eventStopped, custom);
                                    }
                                }
                            }
                        }
                    }
                    // Without an event nothing is logged or dispatched, so filtered notifications
                    // leave no trace beyond earlier debug logs.
                    if (event == null) {
                        return;
                    }
                    App.getCoreSettings().logWarning(new StringBuilder("(BLE) Gatt characteristic changed; MAC address = ").
                            append(gatt.getDevice().getAddress()).append("; name = ").append(deviceName).append("; characteristic = ").append(characteristic.getUuid().toString()).append("; state = " + state).toString());
                    inputHandler.dispatchButtonEvent(event, null);
                }
            });
        }

        /**
         * Resumes the queue first, so the next queued operation proceeds even when this value is
         * not used. Only battery level reads update batteryLevelByDevice and post a
         * BatteryLevelNotifier.
         */
        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            handler.post(new GattRunnable() {
                @Override
                public void execute() {
                    gattQueue.resume();
                    // Both sides are lower-cased because UUID.toString gives lower-case hex while
                    // the constant is upper case.
                    String id = characteristic.getUuid().toString().toLowerCase();
                    if (id.equals("00002A19-0000-1000-8000-00805F9B34FB".toLowerCase())) {
                        Integer rawLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                        if (rawLevel == null) {
                            return;
                        }
                        int batteryLevel = rawLevel;
                        synchronized (batteryLevelByDevice) {
                            batteryLevelByDevice.put(gatt.getDevice(), batteryLevel);
                        }
                        App.getCoreSettings().logWarning(new StringBuilder("(BLE) Battery level update; MAC address = ").
                                append(gatt.getDevice().getAddress()).append("; name = ").append(gatt.getDevice().getName()).append("; characteristic = ").append(characteristic.getUuid().toString()).
                                append("; battery level = " + batteryLevel).toString());
                        handler.post(new BatteryLevelNotifier(BluetoothButtonManager.this, gatt));
                        return;
                    }
                }
            });
        }

        /**
         * The write's result is not used; the callback only lets the queue start its next
         * operation.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            handler.post(new GattRunnable() {
                @Override
                public void execute() {
                    gattQueue.resume();
                }
            });
        }

        /**
         * Connected: after the allow check, listeners get onDeviceEvent and the wrapper records
         * the state, then the counter is reset. Disconnected: an intended disconnect closes the
         * GATT, an unexpected drop of a tracked device retries through gatt.connect() while
         * incrementCount stays below 5, and an untracked GATT is closed. Connecting and
         * disconnecting states only update the wrapper.
         */
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            handler.post(new GattRunnable() {
                @Override
                public void execute() {
                    if (gatt == null) {
                        App.getCoreSettings().logDebug("(BLE) Gatt connection changed: null gatt");
                        return;
                    }
                    BluetoothDevice device = gatt.getDevice();
                    if (device == null) {
                        App.getCoreSettings().logDebug("(BLE) Gatt connection changed: null device");
                        return;
                    }
                    App.getCoreSettings().logWarning(new StringBuilder("(BLE) Gatt connection changed: ").
                            append(stateToString(newState)).append("; MAC address = ").
                            append(device.getAddress()).append("; name = ").append(device.getName()).append("; state = ").append(newState).toString());
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        if (!isGattAllowed(gatt)) {
                            return;
                        }
                        synchronized (listeners) {
                            for (final StatusListener listener : listeners) {
                                listener.onDeviceEvent(device.getAddress(), device.getName());
                            }
                        }
                        GattWrapper state = getGattState(BluetoothButtonManager.this, gatt);
                        int prevState = state.getStatus();
                        state.setStatus(newState);
                        // Discovery runs only on a change into connected, so a repeated connected
                        // callback does not start it again.
                        if (prevState != BluetoothProfile.STATE_CONNECTED) {
                            if (gatt.discoverServices()) {
                                App.getCoreSettings().logWarning(new StringBuilder("(BLE) Discovering services; MAC address = ").
                                        append(device.getAddress()).append("; name = ").append(device.getName()).toString());
                            } else {
                                App.getCoreSettings().logDebug(new StringBuilder("(BLE) Failed to discover services; MAC address = ").
                                        append(device.getAddress()).append("; name = ").append(device.getName()).toString());
                            }
                        } else {
                            App.getCoreSettings().logDebug(new StringBuilder("(BLE) Not discovering services; MAC address = ").
                                    append(device.getAddress()).append("; name = ").append(device.getName()).toString());
                        }
                        state.resetCount();
                    } else {
                        GattWrapper state;
                        synchronized (gattByDevice) {
                            state = gattByDevice.get(gatt.getDevice());
                        }
                        int prevState = 0;
                        if (state != null) {
                            prevState = state.getStatus();
                            state.setStatus(newState);
                        }
                        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            boolean intendedDisconnect;
                            synchronized (disconnectingDevices) {
                                intendedDisconnect = disconnectingDevices.remove(device);
                            }
                            if (intendedDisconnect) {
                                App.getCoreSettings().logWarning(new StringBuilder("(BLE) Disconnected from device with MAC address = ").
                                        append(device.getAddress()).append("; name = ").append(device.getName()).toString());
                                closeGatt(gatt);
                                return;
                            }
                            if (state != null) {
                                // Example: while incrementCount returns 1 to 4 the same GATT
                                // reconnects. At 5 the wrapper is removed without another
                                // disconnect call, queued work is dropped and the GATT is closed.
                                int attempt = state.incrementCount();
                                boolean abort = attempt >= 5;
                                if (abort) {
                                    App.getCoreSettings().logWarning(new StringBuilder("(BLE) Detected an unexpected device disconnect, not reconnecting (exhausted retries) to MAC address = ").
                                            append(device.getAddress()).append("; name = ").append(device.getName()).toString());
                                    disconnectDevice(device, true, true);
                                    closeGatt(gatt);
                                } else {
                                    App.getCoreSettings().logWarning("(BLE) Detected an unexpected device disconnect, reconnect attempt " + attempt + "/" + (5 - 1) + " to MAC address = " + device.getAddress() + "; name = " + device.getName());
                                    // For a retry the wrapper stays tracked and only queued
                                    // transactions are dropped; gatt.connect() reuses the same
                                    // GATT object.
                                    disconnectDevice(device, false, true);
                                    gatt.connect();
                                }
                            } else {
                                // An untracked GATT whose connection failed is closed, so that
                                // connectMatching can open a new one for its id.
                                closeGatt(gatt);
                            }
                            // onDeviceError fires only when the recorded state was not already
                            // disconnected. An untracked GATT leaves prevState at 0, which equals
                            // STATE_DISCONNECTED, so it reports nothing. Intended disconnects
                            // returned earlier and never report.
                            if (prevState != BluetoothProfile.STATE_DISCONNECTED) {
                                synchronized (listeners) {
                                    for (final StatusListener listener : listeners) {
                                        listener.onDeviceError(device.getAddress(), device.getName());
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }

        /**
         * Descriptor reads and writes carry no result here; they only release the queue for its
         * next operation.
         */
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            handler.post(new GattRunnable() {
                @Override
                public void execute() {
                    gattQueue.resume();
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            handler.post(new GattRunnable() {
                @Override
                public void execute() {
                    gattQueue.resume();
                }
            });
        }

        /**
         * Failed reads and values that storeRssi rejects are dropped. Otherwise the value is
         * cached and an RssiNotifier is posted for listeners.
         */
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            handler.post(new GattRunnable() {
                @Override
                public void execute() {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        return;
                    }
                    boolean cached = storeRssi(gatt.getDevice(), rssi);
                    if (!cached) {
                        return;
                    }
                    App.getCoreSettings().logWarning(new StringBuilder("(BLE) RSSI update; MAC address = ").
                            append(gatt.getDevice().getAddress()).append("; name = ").append(gatt.getDevice().getName()).append("; rssi = " + rssi).toString());
                    handler.post(new RssiNotifier(BluetoothButtonManager.this, gatt));
                }
            });
        }

        /**
         * After the allow check, finds the description's button characteristic, then queues
         * notification on it and starts a battery poll. A GATT with no matching description or
         * characteristic is forgotten: it is disconnected as intended and untracked.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
            super.onServicesDiscovered(gatt, status);
            handler.post(new GattRunnable() {
                @Override
                public void execute() {
                    BluetoothGattCharacteristic characteristic = null;
                    App.getCoreSettings().logWarning(new StringBuilder("(BLE) Gatt services discovered; MAC address = ").
                            append(gatt.getDevice().getAddress()).append("; name = ").append(gatt.getDevice().getName()).toString());
                    if (!isGattAllowed(gatt)) {
                        return;
                    }
                    GattDevice button = findButtonForGatt(gatt);
                    if (button != null) {
                        BluetoothGattService service = BleUtils.findService(gatt, button.getUuid());
                        if (service != null) {
                            characteristic = BleUtils.findCharacteristic(service, button.getAddress());
                        }
                    }
                    // Tracking happens before the characteristic check, because forgetDevice works
                    // through disconnectDevice, which does nothing for an untracked device.
                    getGattState(BluetoothButtonManager.this, gatt);
                    if (characteristic != null) {
                        App.getCoreSettings().logWarning(new StringBuilder("(BLE) Gatt services characteristic found; MAC address = ").
                                append(gatt.getDevice().getAddress()).append("; name = ").append(gatt.getDevice().getName()).toString());
                        gattQueue.queueNotification(gatt, characteristic, true);
                        // readBatteryLevel passes its isKnown check here: the wrapper now exists
                        // and the link is connected.
                        readBatteryLevel(gatt);
                    } else {
                        App.getCoreSettings().logDebug(new StringBuilder("(BLE) Gatt services characteristic not found; MAC address = ").
                                append(gatt.getDevice().getAddress()).append("; name = ").append(gatt.getDevice().getName()).toString());
                        forgetDevice(gatt.getDevice().getAddress());
                    }
                }
            });
        }

        /**
         * Used only for log text. Values outside the four profile states get a fixed label.
         */
        private String stateToString(int state) {
            switch (state) {
                case BluetoothProfile.STATE_CONNECTED:
                    return "connected";
                case BluetoothProfile.STATE_CONNECTING:
                    return "connecting";
                case BluetoothProfile.STATE_DISCONNECTED:
                    return "disconnected";
                case BluetoothProfile.STATE_DISCONNECTING:
                    return "disconnecting";
                default:
                    return "unknown State";
            }
        }
    }
}
