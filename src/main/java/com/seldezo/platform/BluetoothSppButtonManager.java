package com.seldezo.platform;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import androidx.annotation.NonNull;

import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.LogKt;
import com.seldezo.core.AudioUtils;
import com.seldezo.core.bluetooth.BondedDevice;
import com.seldezo.core.bluetooth.ButtonBridge;
import com.seldezo.core.bluetooth.ButtonManager;
import com.seldezo.core.bluetooth.DeviceCallback;
import com.seldezo.platform.buttons.BluSkyePttButton;
import com.seldezo.platform.buttons.BluetoothSppButton;
import com.seldezo.platform.buttons.PttButton;
import com.seldezo.pttbuttons.ButtonData;

import app.device.Transform;
import app.session.StringUtils;
import app.session.ValueConsumer;
import app.text.TextBuilders;

/**
 * Manages bluetooth buttons.
 */
@SuppressLint("MissingPermission")
public class BluetoothSppButtonManager implements ButtonBridge {

    /**
     * Retrieves corresponding bonded device object by MAC address.
     */
    static BluetoothDevice findBondedDevice(final BluetoothSppButtonManager self, final String address){
        // Returns null for a null address, a missing adapter or no match. Addresses are compared
        // exactly, including case.
        if(address != null){
            final BluetoothAdapter adp = self.getAdapter();

            if(adp != null){
                final java.util.Set set = adp.getBondedDevices();

                if(set != null){
                    for(final Object device : set) {
                        if((device != null) && address.equals(((android.bluetooth.BluetoothDevice) device).getAddress())){
                            return (android.bluetooth.BluetoothDevice) device;
                        }
                    }
                }
            }
        }

        return null;
    }

    private BluetoothAdapter adapter;

    /**
     * Both collections are keyed by MAC address. devices also keeps addresses that have no open
     * session.
     */
    private final java.util.Map<String, BluetoothSppConnection> sessions = new java.util.HashMap<String, BluetoothSppConnection>();
    private final java.util.List<ContactAddress> devices = new java.util.ArrayList<ContactAddress>();

    // listeners (UI callbacks)
    private final java.util.List<DeviceCallback> listeners = java.util.Collections.synchronizedList(new java.util.ArrayList<DeviceCallback>());

    // Session listener
    private ButtonBridge.Session listener;

    // Device names excluded from the button lookup.
    private static final String[] excludedDeviceNames = new String[] { "NEXTAV PTT", "Dellking PTT Mic" };

    /**
     * Tries to open connection for the specified device.
     */
    private synchronized void openSession(final ContactAddress contactAddress) {
        // Kill old connection to the device
        closeSession(contactAddress.getAddress());

        // Try finding this device in the list
        BluetoothSppConnection session = null;
        // Closes any old session first. The address is then recorded in devices even when
        // Bluetooth is off, so later status checks still know it.
        boolean found = false;

        for(final ContactAddress item : devices){
            if(item.matchesAddress(contactAddress.getAddress())){
                found = true;
                session = sessions.get(contactAddress.getAddress());
                break;
            }
        }

        // Add new session to the list
        if(found == false){
            devices.add(contactAddress);
        }

        // Check if Bluetooth is enabled
        final BluetoothAdapter adp = getAdapter();

        if(adp == null){
            return;
        }

        if(adp.isEnabled() == false){
            return;
        }

        // Both the enabled flag and STATE_ON are required, so no session is created while the
        // adapter is still switching on or off.
        if(adp.getState() != BluetoothAdapter.STATE_ON){
            return;
        }

        // Open session
        if(session == null){
            if(adp != null){
                // Bluetooth discovery in progress slows down connection attempts, so it is stopped
                // before connecting.
                adp.cancelDiscovery();
            }

            session = new BluetoothSppConnection(contactAddress, App.getCoreSettings(), listener){

                // Abstract method overrides:

                @Override    // com.seldezo.platform.BluetoothSppConnection
                public final android.bluetooth.BluetoothDevice getBluetoothDevice(){
                    // Resolved on every call, so this returns null once the device is no longer
                    // bonded.
                    return findBondedDevice(BluetoothSppButtonManager.this, contactAddress.getAddress());
                }

                @Override    // com.seldezo.platform.BluetoothSppConnection
                public final void onDataReceived(final byte[] data, final int length) {
                    String event = StringUtils.decodeUtf8(data, 0, length);
                    TextBuilders.sendErrorPair("(SPP) Received data: ", event, App.getCoreSettings());

                    String addressText = contactAddress.getAddress();

                    // Validate input
                    if (StringHelper.isEmpty(addressText)) {
                        return;
                    }

                    String label = contactAddress.getNote();

                    if (StringHelper.isEmpty(label)) {
                        label = App.getNetworkFactory().getString("configure_ptt_button_bluetooth");
                    }

                    // No client? Stop.
                    ClientCore coreInstance = App.getClient();

                    if (coreInstance == null) {
                        return;
                    }

                    // Lookup device
                    BluetoothSppButton button = App.getPttButtons().getDeviceConfig(addressText);
                    // keyCode is 0 when no button is configured for this address.
                    int keyCode = button == null ? 0 : button.keyCodeForAction(event);

                    // Collections.synchronizedList requires holding its lock while iterating.
                    // addCallback and removeCallback wait meanwhile.
                    synchronized(BluetoothSppButtonManager.this.listeners){
                        boolean connected = false;

                        // Press events report connected=true and release events report false. Any
                        // other text returns without notifying listeners.
                        if (PttButton.isPressEvent(event) || BluSkyePttButton.isPressEvent(event) || event.startsWith("ET=102;") || event.startsWith("AT+P") || event.startsWith("#p")) {
                            connected = true;
                        } else if (!PttButton.isReleaseEvent(event) && !BluSkyePttButton.isReleaseEvent(event) && !event.startsWith("ET=103;") && !event.startsWith("AT+R") && !event.startsWith("#r")) {
                            return;
                        }

                        for(final DeviceCallback item : BluetoothSppButtonManager.this.listeners){
                            item.onConnectionChanged(addressText, label, connected, keyCode);
                        }
                    }
                }

                @Override    // com.seldezo.platform.BluetoothSppConnection
                public final void onStateChanged() {
                    // The state is taken from getState(). 0 calls onOpened and 2 calls
                    // onClosed. Other values only reach the DeviceCallback listeners.
                    final int state = contactAddress.getState();

                    synchronized(BluetoothSppButtonManager.this.listeners){
                        for(final DeviceCallback item : BluetoothSppButtonManager.this.listeners){
                            item.onDataReceived(contactAddress.getAddress(), contactAddress.getNote(), state);
                        }
                    }

                    // Copied to a local so a concurrent setSession cannot change it between the
                    // null check and the call.
                    final ButtonBridge.Session listener = BluetoothSppButtonManager.this.listener;

                    if((contactAddress.getEnabled() == false) || (listener == null)){
                        return;
                    }

                    switch (state) {
                        case 0:
                            listener.onOpened();
                            break;
                        case 2:
                            listener.onClosed();
                            break;
                    }
                }

                @Override    // com.seldezo.platform.BluetoothSppConnection
                public final boolean shouldPause(){
                    ClientCore client;
                    // Pauses while the client reports paused. When there is no client, this is
                    // false.
                    return ((client = App.getClient()) != null) && (client.isPaused() == true);
                }
            };

            // Remember session
            sessions.put(contactAddress.getAddress(), session);
        }

        session.start();
    }

    /**
     * Closes specified session or all sessions.
     */
    private synchronized void closeSession(final String address) {
        // A null or empty address closes every session and forgets all devices. Otherwise only
        // that address is removed.
        if (StringHelper.isEmpty(address)) {
            // Disconnect all sessions
            for (BluetoothSppConnection session : sessions.values()) {
                session.stop();
            }
            sessions.clear();
            devices.clear();
        } else {
            // Disconnect session for specified address
            BluetoothSppConnection session = sessions.remove(address);
            if (session != null) {
                session.stop();
            }
            int idx = AudioUtils.indexOfMatch(new AddressComparator(), devices, address);
            if (idx >= 0) {
                devices.remove(idx);
            }
        }
    }

    /**
     * Retrieves default Bluetooth adapter.
     */
    private BluetoothAdapter getAdapter() {
        // Cached after the first non-null result. Without a Bluetooth adapter this stays null and
        // the lookup is retried on each call.
        BluetoothAdapter adp = adapter;

        if (adp != null) {
            return adp;
        }

        adp = BluetoothAdapter.getDefaultAdapter();
        adapter = adp;

        return adp;
    }

    /**
     * Passes bonded devices that look like supported buttons to the consumer.
     */
    @SuppressLint("ObsoleteSdkInt")
    private void scanBondedDevices(boolean all, ValueConsumer<BluetoothDevice> consumer) {
        // Retrieve Bluetooth adapter
        BluetoothAdapter adp = getAdapter();

        // Errors are caught per device, so one bad entry does not end the enumeration. When all is
        // true, devices already registered with the button manager are also skipped.
        if(adp == null){
            return;
        }

        try{
            final java.util.Set<BluetoothDevice> devices = adp.getBondedDevices();

            if(devices != null){

                // Enumerate bonded devices
                for(final BluetoothDevice device : devices) {
                    try{
                        // Retrieve name
                        String name;

                        try{
                            name = device.getName();
                            // A null name becomes "" so the pattern checks below cannot throw. An
                            // empty name matches none of them.
                            if (name == null) {
                                name = "";
                            }
                        }catch (final Throwable t){
                            LogKt.logError("(SPP) Unable to retrieve device name", t);
                            continue;
                        }

                        // getType() exists from API 18. On older releases, neither the LE filter
                        // nor the button manager filter runs. Dual-mode devices pass this filter.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                            // Skip Bluetooth LE devices
                            try{
                                if(device.getType() == BluetoothDevice.DEVICE_TYPE_LE){
                                    continue;
                                }
                            }catch (final Throwable t){
                                LogKt.logError("(SPP) Unable to retrieve type", t);
                            }

                            // Skip devices reported by the button manager
                            if(all){
                                final ButtonManager manager = App.getButtonManager();
                                if(manager != null && manager.isEnabled() && manager.isKnown(device.getAddress())){
                                    continue;
                                }
                            }
                        }

                        // The exclusion list is checked first. Prefix and substring checks are
                        // case-sensitive, except "bb radio". For example, "Savox X" passes, while
                        // "NEXTAV PTT" is rejected despite containing "PTT".
                        if (AudioUtils.indexOfStringIgnoreCase(excludedDeviceNames, name) == -1 && (name.startsWith("Savox") || name.startsWith("SCP") || name.startsWith("SHP") || name.startsWith("SHM") || name.startsWith("Shield") || name.startsWith("Orbic") || name.startsWith("Vigilite") || name.startsWith("Sonim") || name.startsWith("NN5") || name.contains("GBH-S700") || name.contains("GBH-S710") || name.contains("GBH-S500") || name.contains("PTT") || name.contains("BTR-155") || name.contains("BTH-101") || name.contains("BTH-600") || name.contains("BTH-300") || name.contains("CODA S") || name.contains("BTLMIC") || StringUtils.indexOfIgnoreCase(name, "bb radio") > -1)) {
                            consumer.accept(device);
                        }
                    }catch (final Throwable t){
                        LogKt.logError("(SPP) Can't lookup a button stage 2 for " + device.getAddress(), t);
                    }
                }
            } else{
                LogKt.logWarning("(SPP) Can't lookup a button (no list of bt devices)");
            }
        }catch (final Throwable t){
            LogKt.logError("(SPP) Can't lookup a button stage 1", t);
        }
    }

    // ButtonBridge implementation

    @Override
    public void setSession(Session listener) {
        this.listener = listener;
    }

    @Override
    public void setButtonFilter(@NonNull final Transform<ButtonData, Boolean> filter) {
        if(getAdapter() == null){
            return;
        }

        this.scanBondedDevices(true, new BondedButtonFilter(filter));
    }

    /**
     * filterPaired becomes the scan's all flag. The result is empty when there is no adapter or no
     * name matches.
     */
    @Override
    @TargetApi(18)
    public BondedDevice[] getButtons(boolean filterPaired) {
        final java.util.Set<BondedDevice> set = new java.util.HashSet<BondedDevice>();
        this.scanBondedDevices(filterPaired, new BondedDeviceCollector(set));
        return set.toArray(new BondedDevice[set.size()]);
    }

    @Override
    public void selectDevice(String address) {
        // Close the session for the device
        closeSession(address);
    }

    /**
     * Only a selected address that is already tracked in devices leads to a reconnect.
     */
    @Override
    public void notifyStatus(boolean is_selected, String address) {

        // Silently ignore call when not selected
        if((address == null) || (is_selected == false)){
            return;
        }

        // Stop if device is not in our list
        synchronized(this){
            if(AudioUtils.indexOfMatch(new AddressComparator(), devices, address) < 0){
                return;
            }
        }

        // Reconnect
        sendCommand(address);
    }

    /**
     * A running session only gets its reconnect delay reset. Otherwise a new session is opened
     * with no label.
     */
    @Override
    public synchronized void sendCommand(String address) {

        // Silently ignore call for empty address
        if(StringHelper.isEmpty(address)){
            return;
        }

        // Get bluetooth serial port connection handler
        BluetoothSppConnection sess = sessions.get(address);

        // Check if connection is already working
        if(sess != null){
            if(sess.isRunning()){
                LogKt.logVerbose("(SPP) " + sess + " is already working");
                sess.resetReconnectDelay();
                return;
            }
        }

        // Try opening new connection
        openSession(new ContactAddress(address, null));
    }

    /**
     * Addresses without a session are ignored.
     */
    @Override
    public synchronized void notifyError(boolean is_connected, String address) {
        // Update button connection status
        if(address == null){
            return;
        }

        BluetoothSppConnection session = sessions.get(address);

        if(session != null){
            session.setConnected(is_connected);
        }
    }

    /**
     * True only when the tracked entry's state is 2. Unknown addresses give false.
     */
    @Override
    public synchronized boolean isSupported(String address) {

        // Enumerate list of connected devices
        for(final ContactAddress item : devices){
            if(item.matchesAddress(address)){
                return (item.getState() == 2);
            }
        }

        return false;
    }

    @Override
    public void removeCallback(DeviceCallback listener) {
        listeners.remove(listener);
    }

    @Override
    public void addCallback(DeviceCallback listener) {
        listeners.add(listener);
    }

    /**
     * A null address makes closeSession close every session and clear all devices.
     */
    @Override
    public void reset() {
        // Disconnect all sessions
        closeSession(null);
    }
}
