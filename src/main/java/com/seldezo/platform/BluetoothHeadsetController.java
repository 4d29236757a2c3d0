/*
 * Keeps track of one Bluetooth headset for voice audio. It gets the headset profile proxy, takes
 * the first connected device, and starts or stops SCO audio either through AudioManager (legacy
 * mode) or through voice recognition on the headset. The constructor registers receivers for
 * adapter, ACL, A2DP and headset-audio broadcasts and passes them this controller. connect() runs
 * refreshHeadset and then connectHeadset, which looks for a device asynchronously and schedules
 * one retry through TaskScheduler when none is found. headset, device, deviceName and retryTaskId
 * are changed under lock, while state, scoEnabled and headsetOnly are also written outside it.
 */
package com.seldezo.platform;

import static com.seldezo.client.core.LogKt.logError;
import static com.seldezo.client.core.LogKt.logVerbose;
import static com.seldezo.client.core.LogKt.logWarning;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.seldezo.core.bluetooth.Transport;
import com.seldezo.core.timer.TimerCallback;
import com.seldezo.ui.SeldezoBaseApplication;

import app.device.Transform;
import app.session.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothHeadsetController implements Transport {

    // Connection
    private BluetoothDevice device;
    /**
     * Profile proxy of the current headset. It is set in connectHeadset's callback only while it
     * is null, and disconnectHeadset clears it and closes it with closeProfileProxy.
     */
    BluetoothHeadset headset;
    private String deviceName;
    /**
     * True while a headset proxy request is outstanding; start() returns early while it is set,
     * and onServiceDisconnected reports failure only if it is still set.
     */
    private boolean connecting;
    private BluetoothAdapter bluetoothAdapter;
    private AudioManager audioManager;
    /**
     * Set by refreshHeadset from isBluetoothScoAvailableOffCall and cleared by disconnectHeadset;
     * isReady needs it to be true.
     */
    private boolean scoEnabled;
    /**
     * Id of the scheduled retry task, with 0 meaning none. handleRetry compares the firing task's
     * id with it, so timers whose id was cleared by cancelRetry do nothing.
     */
    long retryTaskId;

    // Listeners
    private final List<Listener> listeners = new ArrayList<Listener>();

    // Mode
    private boolean legacyScoMode;
    /**
     * User setting for the SCO path. legacyScoMode above records the choice start() actually made,
     * so stop() undoes that same path even if mode changes in between.
     */
    private Mode mode = Mode.AUTO;

    // State
    final Object lock = new Object();
    /**
     * True until probeA2dp finds a device connected over A2DP. Each connect attempt and each
     * disconnect resets it to true, and isRunning returns it.
     */
    boolean headsetOnly = true;
    /**
     * SCO audio state that start, stop and the refresh paths move between DISCONNECTED, CONNECTING
     * and CONNECTED; it is often read without lock.
     */
    State state = State.DISCONNECTED;
    /**
     * Set by start() and cleared by stop(); the delayed task in setMode checks it before calling
     * start() again.
     */
    private boolean started;

    // ---------------
    // Initialization
    // ---------------

    public BluetoothHeadsetController(Listener listener) {
        super();
        // notifyListeners iterates the list while holding this same monitor, so every change to
        // the list takes the monitor too.
        synchronized (listeners) {
            listeners.add(listener);
        }

        // Find audio manager
        try {
            // A missing service is only logged. Later calls on audioManager sit inside try blocks
            // that catch Throwable, so a null manager is read as SCO being unavailable.
            audioManager = (AudioManager)SeldezoBaseApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        }
        catch (Throwable ex) {
            audioManager = null;
        }
        if (audioManager == null) {
            logWarning("(AUDIO) Can't get audio manager");
        }

        // Find bluetooth adapter
        try {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        catch (Throwable ex) {
            bluetoothAdapter = null;
        }
        if (bluetoothAdapter == null) {
            logWarning("(AUDIO) Can't get bluetooth adapter");
        }

        // Subscribe to bluetooth events
        BluetoothEventReceiver receiver = new BluetoothEventReceiver(this);
        // One receiver handles adapter on/off, ACL connect and disconnect, and A2DP connection
        // changes.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        try {
            SeldezoBaseApplication.getInstance().registerReceiver(receiver, filter);
        }
        catch (Throwable ex) {
            logWarning("(AUDIO) Failed to register bt event listener (" + ex.getClass() + "; " + ex.getMessage() + ")");
        }

        // Subscribe to headset events
        HeadsetStateReceiver headsetReceiver = new HeadsetStateReceiver(this);
        // Headset audio-state broadcasts go to a separate receiver.
        filter = new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        SeldezoBaseApplication.getInstance().registerReceiver(headsetReceiver, filter);
    }

    // ---------------------------
    // Utilities and notifications
    // ---------------------------

    protected static BluetoothDevice getConnectedDevice(BluetoothProfile profile) {
        // Returns the first device in the proxy's connected list whose own connection state reads
        // CONNECTED, or null. An exception from either call means an empty list or a disconnected
        // device, so this method never throws for them.
        if (profile == null) {
            return null;
        }
        List<BluetoothDevice> vec = null;
        try {
            vec = profile.getConnectedDevices();
        }
        catch (Throwable ex) {
            // Ignore.
        }
        if (vec == null) {
            return null;
        }
        for (int i = 0; i < vec.size(); ++i) {
            BluetoothDevice dev = vec.get(i);
            // Starts as DISCONNECTED so that a device whose state query throws is skipped.
            int state = BluetoothProfile.STATE_DISCONNECTED;
            try {
                state = profile.getConnectionState(dev);
            }
            catch (Throwable ex) {
                // Ignore.
            }
            if (state == BluetoothProfile.STATE_CONNECTED) {
                return dev;
            }
        }
        return null;
    }

    final String getDeviceAddress() {
        // Reads the field once into a local, so the null check and getAddress use the same object
        // even if another thread clears device.
        BluetoothDevice d = device;
        return (d == null) ? null : d.getAddress();
    }

    protected static void logDeviceClass(BluetoothDevice d) {
        BluetoothClass cl = d.getBluetoothClass();
        if (cl != null) {
            // The class is printed in hex after a literal "0x0". For example, class 0x404 gives
            // toString(1028, 16) = "404" and prints as "0x0404", followed by five service flags.
            logVerbose("(AUDIO) Bluetooth device class 0x0"
                + Integer.toString(cl.getDeviceClass(), 16) + ", render: " + cl.hasService(BluetoothClass.Service.RENDER) + ", audio: " + cl.hasService(BluetoothClass.Service.AUDIO)
                + ", capture: " + cl.hasService(BluetoothClass.Service.CAPTURE) + ", transfer: " + cl.hasService(BluetoothClass.Service.OBJECT_TRANSFER) + ", telephony: " + cl.hasService(BluetoothClass.Service.TELEPHONY));
        }
        else {
            logVerbose(" (AUDIO) Unknown bluetooth device");
        }
    }

    final void notifyListeners(final Transform<Listener, Void> action, boolean async) {
        // Synchronous path: the action runs on the calling thread for each listener, while the
        // list monitor is held.
        if (!async) {
            synchronized (listeners) {
                for (Listener listener : listeners) {
                    action.apply(listener);
                }
            }
            return;
        }
        boolean empty;
        synchronized (listeners) {
            empty = listeners.isEmpty();
        }
        if (empty) {
            return;
        }
        // Async path: compares thread ids to detect the main looper thread. Off that thread the
        // synchronous notification is posted to the UI thread with delay 0; on it, the
        // notification runs right away.
        if (Thread.currentThread().getId() != SeldezoBaseApplication.getInstance().getMainLooper().getThread().getId()) {
            SeldezoBaseApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyListeners(action, false);
                }
            }, 0);
        }
        else {
            notifyListeners(action, false);
        }
    }

    protected boolean shouldUseLegacySco() {
        // ON always chooses legacy SCO, and modes other than ON and AUTO never do. AUTO chooses it
        // only if the device name or the normalized device model contains one of two hard-coded
        // substrings; a null name is treated as "".
        if ((mode == Mode.ON) || (mode == Mode.AUTO)) {
            if (mode == Mode.AUTO) {
                String deviceName;
                // deviceName is read under lock because the headset callbacks change it; mode is
                // read without lock.
                synchronized (lock) {
                    deviceName = this.deviceName;
                    if (deviceName == null) {
                        deviceName = "";
                    }
                }
                if (!deviceName.contains("PLT_M70") && !ImageUtils.toLowerCaseNormalized(DeviceInfo.getDeviceModel()).contains("nexus 7")) {
                    return false;
                }
            }
            return true;
        }
        else {
            return false;
        }
    }

    // -------------------------------------
    //  Headset controller implementation
    // -------------------------------------

    protected void disconnectHeadset() {
        BluetoothHeadset oldHeadset;
        BluetoothDevice oldDevice;
        // These three are reset before the lock is taken; the proxy fields are then swapped out
        // under lock so that the proxy is closed outside it.
        scoEnabled = false;
        state = State.DISCONNECTED;
        headsetOnly = true;
        synchronized (lock) {
            oldHeadset = headset;
            oldDevice = device;
            headset = null;
            device = null;
            deviceName = null;
            connecting = false;
            cancelRetry();
        }
        // With no proxy held there is nothing to stop or close.
        if (oldHeadset == null) {
            return;
        }
        // Errors from stopVoiceRecognition are ignored so that the proxy below is still closed.
        if (oldDevice != null) {
            try {
                oldHeadset.stopVoiceRecognition(oldDevice);
                logVerbose("(AUDIO) Disconnected from a headset [" + oldDevice.getName() + "]");
            }
            catch (Throwable ex) {
                // Ignore.
            }
        }
        // Release the headset profile proxy.
        if (bluetoothAdapter != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, oldHeadset);
        }
    }

    protected void connectHeadset(boolean isRefresh, final boolean isRetry) {
        // Only a refresh call checks SCO availability first. If SCO is unavailable, any retry is
        // cancelled and no proxy is requested.
        if (isRefresh) {
            boolean scoAllowed = false;
            try {
                scoAllowed = audioManager.isBluetoothScoAvailableOffCall();
            }
            catch (Throwable ex) {
                scoAllowed = false;
            }
            if (!scoAllowed) {
                cancelRetry();
                return;
            }
        }
        // Set before the async request and cleared in the callback, except on the scheduling path
        // below, or by onServiceDisconnected.
        connecting = true;
        headsetOnly = true;
        try {
            // (Re)connect to bluetooth headset.
            bluetoothAdapter.getProfileProxy(SeldezoBaseApplication.getInstance(),
                new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        // A proxy that isn't a headset proxy is closed without any state change.
                        if (!(proxy instanceof BluetoothHeadset)) {
                            // The adapter returned proxy of a wrong type.
                            if (bluetoothAdapter != null) {
                                bluetoothAdapter.closeProfileProxy(profile, proxy);
                            }
                            return;
                        }
                        BluetoothHeadset hs = (BluetoothHeadset)proxy;
                        BluetoothDevice dev = getConnectedDevice(proxy);
                        synchronized (lock) {
                            if (dev != null) {
                                // Only the first successful proxy is kept. If headset is already
                                // set, the new proxy is closed, so at most one headset proxy is
                                // held.
                                if (headset == null) {
                                    String name;
                                    try {
                                        name = dev.getName();
                                    }
                                    catch (Throwable ex) {
                                        name = "unknown";
                                    }
                                    logVerbose("(AUDIO) Connected to a bluetooth device [" + name + "]");
                                    logDeviceClass(dev);
                                    headset = hs;
                                    device = dev;
                                    // The initial state reflects whether headset audio is already
                                    // connected to the device.
                                    state = hs.isAudioConnected(dev) ? State.CONNECTED : State.DISCONNECTED;
                                    deviceName = dev.getName();
                                    cancelRetry();
                                    notifyConnected(true);
                                    // Runs while lock is held, so A2DP detection begins right
                                    // after the headset is adopted.
                                    probeA2dp();
                                }
                                else if (bluetoothAdapter != null) {
                                    bluetoothAdapter.closeProfileProxy(profile, proxy);
                                }
                            }
                            else {
                                // No device was found on a first, non-retry call with no retry
                                // pending. The proxy is closed, a task is scheduled with 15000 and
                                // 1000, and the method returns without reporting failure and with
                                // connecting still true.
                                if (!isRetry && !isRefresh && (retryTaskId == 0)) {
                                    if (bluetoothAdapter != null) {
                                        bluetoothAdapter.closeProfileProxy(profile, proxy);
                                    }
                                    retryTaskId = TaskScheduler.getInstance().scheduleTask(15000, 1000, new TimerCallback() {
                                        // Acts only if taskId is still the current retryTaskId. It
                                        // posts DelayedClearTask on the UI thread with isStart
                                        // true when the timer fires and false when it stops.
                                        private void handleRetry(long taskId, boolean isStart) {
                                            synchronized (lock) {
                                                if (retryTaskId == taskId) {
                                                    SeldezoBaseApplication.getInstance().runOnUiThread(new DelayedClearTask(BluetoothHeadsetController.this, taskId, isStart), 0);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onTimerStopped(long taskId) {
                                            handleRetry(taskId, false);
                                        }

                                        @Override
                                        public void onTimerFired(long taskId) {
                                            handleRetry(taskId, true);
                                        }
                                    }, "retry bt connect");
                                    return;
                                }
                                if (bluetoothAdapter != null) {
                                    bluetoothAdapter.closeProfileProxy(profile, proxy);
                                }
                                // A retry call that still finds no device always reports failure.
                                // A non-retry call made while a retry is pending stays silent.
                                // Example: connect() reaches here with isRetry true, so it reports
                                // false at once.
                                if ((retryTaskId == 0) || isRetry) {
                                    logVerbose("(AUDIO) Couldn't find a headset device");
                                    notifyConnected(false);
                                }
                            }
                            connecting = false;
                        }
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {
                        synchronized (lock) {
                            // Reports failure only when the service goes away during a lookup.
                            if (connecting) {
                                connecting = false;
                                notifyConnected(false);
                            }
                        }
                    }
                }, BluetoothProfile.HEADSET);
        }
        catch (Throwable ex) {
            // Also catches a null bluetoothAdapter, since getProfileProxy is called on it
            // directly.
            logError("(AUDIO) Failed to enumerate devices with the headset profile", ex);
            cancelRetry();
        }
    }

    protected void cancelRetry() {
        // Clearing the id makes handleRetry ignore any later callback from the old task.
        if (retryTaskId > 0) {
            TaskScheduler.getInstance().isPending(retryTaskId);
            retryTaskId = 0;
        }
    }

    public Void sendStateTo(State newState, Listener listener) {
        // Sends the current device address, the current state as the old value, and newState as
        // the new one.
        listener.onStateChanged(getDeviceAddress(), state, newState);
        return null;
    }

    public Void sendConnectedStateTo(Listener listener) {
        // Reports CONNECTED as both the old and the new state.
        String address = getDeviceAddress();
        State connected = State.CONNECTED;
        listener.onStateChanged(address, connected, connected);
        return null;
    }

    public Void sendStateChangeTo(State newState, Listener listener) {
        listener.onStateChanged(getDeviceAddress(), state, newState);
        return null;
    }

    public Void sendStateUpdateTo(State newState, Listener listener) {
        listener.onStateChanged(getDeviceAddress(), state, newState);
        return null;
    }

    public Void sendStateNotificationTo(State newState, Listener listener) {
        listener.onStateChanged(getDeviceAddress(), state, newState);
        return null;
    }

    // -----------------------------
    // Internal headset notification
    // -----------------------------

    protected void notifyConnected(boolean connected) {
        // Connection results are sent asynchronously and reach listeners on the main thread.
        notifyListeners(new BooleanCallback(connected), true);
    }

    protected void notifyA2dpAvailable() {
        notifyListeners(ListenerCloser.INSTANCE, true);
    }

    protected void updateHeadsetState(boolean connect, String address) {
        // Every listener first gets the raw event synchronously. A connect event with no device
        // known starts a lookup and returns without a second notification.
        notifyListeners(new StateMessageUpdate(connect, address), false);
        boolean isMyDevice = false;
        synchronized (lock) {
            if (connect) {
                if (device == null) {
                    // Try to connect.
                    refreshHeadset(false);
                    return;
                }
            }
            else {
                BluetoothDevice d = device;
                // The address is compared without regard to case and null-safe. Only the current
                // device's disconnect drops the headset and reports not connected; any other event
                // goes to listeners through BoolStringApplier.
                if ((d != null) && (StringUtils.compareIgnoreCaseNullSafe(address, d.getAddress()) == 0)) {
                    // Disconnect from the matching device.
                    isMyDevice = true;
                    disconnectHeadset();
                    notifyConnected(false);
                }
            }
        }
        if (!isMyDevice) {
            notifyListeners(new BoolStringApplier(connect, address), false);
        }
    }

    // ---------------
    // Public methods
    // ---------------

    @Override
    public void addListener(Listener listener) {
        // ArrayList allows duplicates, so a listener added twice is notified twice, and
        // removeListener removes one occurrence.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public String getName() {
        synchronized (lock) {
            BluetoothDevice d = device;
            if (d != null) {
                return d.getName();
            }
        }
        return null;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public boolean isReady() {
        // Ready only when SCO is available and both a proxy and a device are held.
        return scoEnabled && (headset != null) && (device != null);
    }

    @Override
    public void connect() {
        // refreshHeadset(true) reaches connectHeadset(false, true), so the call counts as a retry:
        // if no device is found, failure is reported at once and no task is scheduled.
        refreshHeadset(true);
    }

    @Override
    public void start() {
        BluetoothHeadset hs;
        BluetoothDevice d;
        boolean connecting;
        boolean useLegacySco;
        // The proxy, device and discovery flag are read together under lock, and the SCO path
        // chosen now is stored for stop().
        synchronized (lock) {
            hs = headset;
            d = device;
            started = true;
            connecting = this.connecting;
            useLegacySco = legacyScoMode = shouldUseLegacySco();
        }
        // Nothing starts without a device or while a lookup is still running.
        if ((hs == null) || (d == null) || connecting) {
            return;
        }
        final State oldState = state;
        if (oldState == State.CONNECTING) {
            return;
        }
        // When audio is already connected, listeners just get SessionCallback again and SCO is not
        // restarted.
        if (oldState == State.CONNECTED) {
            notifyListeners(new SessionCallback(this), false);
            return;
        }
        state = State.CONNECTING;
        if (useLegacySco) {
            logVerbose("(AUDIO) Starting sco in legacy mode");
            if (audioManager != null) {
                try {
                    audioManager.setBluetoothScoOn(true);
                }
                catch (Throwable ex) {
                    /* Ignore this exception */
                }
                try {
                    audioManager.startBluetoothSco();
                }
                catch (Throwable ex) {
                    /* Ignore this exception */
                }
                // Legacy mode marks CONNECTED after a 500 delay, and only if state is still
                // CONNECTING, so a stop() in between is not overwritten.
                SeldezoBaseApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        State previous = state;
                        if (previous != State.CONNECTING) {
                            return;
                        }
                        state = State.CONNECTED;
                        notifyListeners(new ResultApplier(BluetoothHeadsetController.this, previous), false);
                    }
                }, 500);
            }
        }
        else {
            logVerbose("(AUDIO) Starting sco in voice mode");
            boolean success = false;
            try {
                success = hs.startVoiceRecognition(d);
            }
            catch (Throwable ex) {
                /* Ignore this exception*/
            }
            // If voice recognition fails or throws, the state goes back to DISCONNECTED and
            // listeners get the old state; on success it stays CONNECTING here.
            if (!success) {
                state = State.DISCONNECTED;
                notifyListeners(new ScoStateApply(this, oldState), false);
            }
        }
    }

    @Override
    public void stop() {
        BluetoothHeadset hs;
        BluetoothDevice d;
        boolean legacyScoMode;
        synchronized (lock) {
            hs = headset;
            d = device;
            started = false;
            legacyScoMode = this.legacyScoMode;
        }
        // Follows the path recorded by start(), not the current mode.
        if (legacyScoMode) {
            State previous = state;
            state = State.DISCONNECTED;
            if (audioManager != null) {
                try {
                    audioManager.setBluetoothScoOn(false);
                }
                catch (Throwable ex) {
                    /* Ignore this exception */
                }
                try {
                    audioManager.stopBluetoothSco();
                }
                catch (Throwable ex) {
                    /* Ignore this exception */
                }
                // In legacy mode listeners are notified only when an AudioManager exists; the
                // voice path below always notifies.
                notifyListeners(new ScoStateNotify(this, previous), false);
            }
        }
        else {
            State previous = state;
            state = State.DISCONNECTED;
            if ((hs != null) && (d != null)) {
                try {
                    hs.stopVoiceRecognition(d);
                }
                catch (Throwable ex) {
                    /* Ignore this exception*/
                }
            }
            notifyListeners(new ApplyCallback(this, previous), false);
        }
    }

    @Override
    public boolean matchesDevice(String deviceName) {
        // Needs an adapter that is enabled and reports STATE_ON; otherwise there is no match.
        if ((bluetoothAdapter == null) || !bluetoothAdapter.isEnabled() || (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON)) {
            return false;
        }
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices == null) {
            return false;
        }
        for (BluetoothDevice device : pairedDevices) {
            // The argument is compared with each bonded device's address, ignoring case; a null on
            // either side is treated as "", so a null argument matches a device with a null
            // address.
            String otherName = device.getAddress();
            if (otherName == null) {
                otherName = "";
            }
            if (deviceName == null) {
                deviceName = "";
            }
            if (otherName.equalsIgnoreCase(deviceName)) {
                BluetoothClass cl = device.getBluetoothClass();
                // A device with no class never matches. Otherwise it needs the render or audio
                // service, or the hands-free, car-audio or wearable-headset device class.
                boolean matches = (cl == null) ? false : (cl.hasService(BluetoothClass.Service.RENDER) || cl.hasService(BluetoothClass.Service.AUDIO) || (cl.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) || (cl.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) || (cl.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET));
                if (matches && isReady()) {
                    logDeviceClass(device);
                }
                if (matches) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setMode(Mode newMode) {
        boolean processedMode;
        synchronized (lock) {
            if (newMode == mode) { // No change.
                return;
            }
            mode = newMode;
            processedMode = true;
            boolean useLegacySco = shouldUseLegacySco();
            // Restarts only when audio isn't DISCONNECTED and the new mode changes the SCO path.
            // Example: AUTO to ON on an ordinary device while CONNECTED with legacyScoMode false
            // gives true, which differs from false, so audio restarts.
            if ((state == State.DISCONNECTED) || (useLegacySco == legacyScoMode)) {
                processedMode = false;
            }
        }
        if (processedMode) {
            logVerbose("(AUDIO) Restarting bluetooth audio");
            stop();
            // start() is called again after a delay of 1000, only if state is still DISCONNECTED
            // and started is set.
            SeldezoBaseApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ((state == State.DISCONNECTED) && started) {
                        start();
                    }
                }
            }, 1000);
        }
    }

    @Override
    public boolean isRunning() {
        // Returns headsetOnly, which is true unless probeA2dp found an A2DP device.
        return headsetOnly;
    }

    protected void refreshHeadset(boolean isRefresh) {
        boolean supportsSco = false;
        // SCO counts as unsupported without an adapter, or when the AudioManager query throws (a
        // null manager included).
        if (bluetoothAdapter != null) {
            try {
                supportsSco = audioManager.isBluetoothScoAvailableOffCall();
            }
            catch (Throwable ex) {
                supportsSco = false;
            }
        }

        if (supportsSco) {
            scoEnabled = true;
            synchronized (lock) {
                // An existing headset is left alone. Otherwise any pending retry is cancelled and
                // a lookup starts, with isRefresh passed as connectHeadset's isRetry.
                if (headset == null) {
                    logVerbose("(AUDIO) Looking for a headset");
                    cancelRetry();
                    connectHeadset(false, isRefresh);
                }
            }
        }
        else {
            // Without SCO the controller reports not connected, even if a proxy is still held.
            scoEnabled = false;
            state = State.DISCONNECTED;
            notifyConnected(false);
        }
    }

    protected void probeA2dp() {
        if (bluetoothAdapter == null) {
            return;
        }
        try {
            bluetoothAdapter.getProfileProxy(SeldezoBaseApplication.getInstance(),
                new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        // A null proxy is still passed to closeProfileProxy before returning.
                        if (proxy == null) {
                            // The adapter didn't return an a2dp proxy.
                            if (bluetoothAdapter != null) {
                                bluetoothAdapter.closeProfileProxy(profile, null);
                            }
                            return;
                        }
                        // Check if there's any device connected via a2dp.
                        BluetoothDevice d = getConnectedDevice(proxy);
                        // Any connected A2DP device sets headsetOnly to false and tells listeners
                        // asynchronously; the proxy is closed whether or not a device was found.
                        if (d != null) {
                            headsetOnly = false;
                            logVerbose("(AUDIO) a2dp is available");
                            notifyA2dpAvailable();
                        }
                        // Release the a2dp proxy.
                        if (bluetoothAdapter != null) {
                            bluetoothAdapter.closeProfileProxy(profile, proxy);
                        }
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {
                    }
                }, BluetoothProfile.A2DP);
        }
        catch (Throwable ex) {
            logError("(AUDIO) Failed to enumerate devices with the a2dp profile", ex);
        }
    }
}
