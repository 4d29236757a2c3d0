/*
 * Routes the app's voice audio between speakerphone, earpiece and a Bluetooth SCO headset, and
 * holds Android audio focus while audio is in use. Callers raise and lower four counters:
 * voiceCount, streamCount, deviceLockCount and focusLockCount. tryRouteNow, applyAudioMode and
 * updateAudioRoute turn those counts into SCO start or stop, speakerphone and focus requests, and
 * currentMode chooses which of them does the work. SCO state reports from the Transport arrive in
 * onStateChanged, which runs completions parked by scheduleScoTimeout, and a 1500 ms timer covers
 * reports that never arrive. Lock changes and deferred re-routing are posted to the UI runner, and
 * a smart-mode change waits in desiredMode until both lock counts are zero. It also keeps a
 * name-sorted list of wearable entries with one selection, and saves the user's route choices to
 * ConfigStore.
 */
package com.seldezo.platform;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.ConfigStore;
import com.seldezo.core.AudioUtils;
import com.seldezo.core.EventDispatcher;
import com.seldezo.core.LogSink;
import com.seldezo.core.LogWriter;
import com.seldezo.core.Session;
import com.seldezo.core.bluetooth.BondedDevice;
import com.seldezo.core.bluetooth.ButtonBridge;
import com.seldezo.core.bluetooth.ButtonManager;
import com.seldezo.core.bluetooth.Transport;
import com.seldezo.platform.buttons.BluetoothSppButton;
import com.seldezo.pttbuttons.Connection;
import com.seldezo.pttbuttons.ConnectionMonitor;
import com.seldezo.ui.AudioFocusHandler;
import com.seldezo.ui.Svc;
import com.seldezo.ui.SeldezoBaseApplication;

import app.core.audio.AudioRouter;
import app.core.audio.Playback;
import app.device.BackgroundTask;
import app.device.TaskRunner;
import settings.SettingEntry;
import app.session.LongValue;
import app.audio.events.SortableName;
import app.text.TextBuilders;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.internal.functions.Functions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One object serves as AudioRouter, Session.Listener and Transport.Listener, so routing calls,
 * session events and SCO state changes all act on the same counters and flags below.
 */
public class AudioManagerController implements AudioRouter, Session.Listener, Transport.Listener {
    /**
     * Bridge to the push-to-talk buttons, bound lazily by enableRoutes; it is null until then, so
     * each method that uses it checks first.
     */
    private ButtonBridge deviceManager;
    /**
     * The user's saved Bluetooth wish, read from ConfigStore in the constructor. setEnabled and
     * setSpeakerOn write it back only when it or the wearable selection actually changed.
     */
    private boolean bluetoothPreferred;
    private Transport bluetoothController;
    /**
     * Built by createAudioMode, replaced by activateRoute and nulled by clearSelection; each
     * access in this class holds the object monitor.
     */
    private Playback audioMode;
    private Disposable pttSubscription;
    /**
     * Kept sorted by SortableName's name comparator, which the AudioUtils sorted find, remove and
     * index helpers rely on; access here locks the list itself.
     */
    private final List<SortableName> contacts = new ArrayList();
    /**
     * The selected member of contacts, or null; while it is set, getRoute answers WEARABLE before
     * it looks at Bluetooth or the speaker.
     */
    private SortableName wearableContact;
    /**
     * Speakerphone state to return to when on-demand routing ends. It is captured from the
     * AudioManager when routing switches in, and the constructor sets it from defaultSpeaker.
     */
    private boolean speakerAtStart;
    private boolean bluetoothOn;
    private boolean speakerOn;
    /**
     * While true, tryRouteNow, applyAudioMode and the routing branch of updateAudioRoute do
     * nothing, and updateRoute only clears modeApplied; pausePlayback sets it and clearQueue
     * clears it.
     */
    private boolean wiredHeadset;
    /**
     * The btActive value from the previous updateAudioRoute pass; a change in it means routing
     * must switch in or revert.
     */
    private boolean lastRouteActive;
    private boolean deviceSessionOpen;
    /**
     * Set while a revert is waiting for SCO to stop. An activation seen in this state is retried
     * instead of started, and a DISCONNECTED report in on-demand mode clears it.
     */
    private boolean scoRetrying;
    private boolean bluetoothRequested;
    /**
     * Nesting counts of focus and device holders. They change only in code posted to the UI runner
     * (acquireFocus, closeRoute, runOnUi, runLater, resetRoute), and the release paths never take
     * them below zero.
     */
    private int focusLockCount;
    private int deviceLockCount;
    /**
     * clearQueue sets this when a headset change is seen with Bluetooth on; pausePlayback and the
     * applying branch of updateRoute clear it. onTimer uses it to force Bluetooth back on without
     * probing SCO.
     */
    private boolean speakerLocked;
    /**
     * True once applyAudioMode has started SCO. It stops tryRouteNow from starting again, and it
     * lets applyAudioMode act with no holders, which is how SCO gets stopped once bluetoothOn is
     * false. It is cleared when SCO disconnects outside on-demand mode with Bluetooth on, or by
     * the wired/on-demand branch of updateRoute.
     */
    private boolean modeApplied;
    private boolean audioActive;
    /**
     * Counts the 100 ms retries made while an earlier stop is pending; after 10 the switch goes
     * ahead anyway and the count returns to 0.
     */
    private int routeRetryCount;
    /**
     * True from an on-demand SCO start until the transport reports any state other than
     * CONNECTING, or until a revert stops SCO; while true, later callers wait on the same start.
     */
    private boolean scoPending;
    /**
     * Whether SCO was already up, taken from the transport state when on-demand routing switches
     * in or from the first state after UNKNOWN; it is logged on revert.
     */
    private boolean switchingToBluetooth;
    /**
     * The speaker choice in force while on-demand routing is active; it is compared with speakerOn
     * to notice a speaker change that needs re-routing.
     */
    private boolean speakerSwitching;
    /**
     * Completions keyed by TimerManager task id. Entries in pendingScoStarts are released when SCO
     * leaves CONNECTING, entries in pendingScoStops when it reaches DISCONNECTED, and either kind
     * by the 1500 ms timeout.
     */
    private final Map<Long, Runnable> pendingScoStarts = new HashMap();
    private final Map<Long, Runnable> pendingScoStops = new HashMap();

    /**
     * Drops one device lock and lets updateAudioRoute release routing, so the completion runs
     * through one path only. updateAudioRoute keeps it when it returns true; otherwise TaskRunner
     * runs it here. A release with no lock held only logs, and it still runs the completion.
     */
    private void releaseDeviceLock(Runnable completion) {
        if (this.deviceLockCount > 0) {
            --this.deviceLockCount;
            if (this.updateAudioRoute(completion)) {
                return;
            }
        } else {
            AppGlobals.getCoreSettings().logDebug("(AUDIO) Device underlock attempted");
        }

        TaskRunner.runWith(completion, null);
    }

    /**
     * Stops and restarts VOX on the client after a route change; it is skipped when there is no
     * client.
     */
    private void refreshCallState() {
        ClientCore client = AppGlobals.getClient();
        if (client != null) {
            client.stopVox();
            client.startVox();
        }
    }

    /**
     * Pushes a state refresh through the application's sendNavigationState; only addItem and
     * addItems pass true, after the list or the selection changed.
     */
    private void notifyAudioState(boolean data) {
        SeldezoBaseApplication app = SeldezoBaseApplication.getInstance();
        app.sendNavigationState(data);
    }

    /**
     * Parks a completion until SCO reports back or 1500 ms pass. The TimerManager id becomes the
     * map key, and the same map is handed to ScoTimeoutListener. A null completion schedules
     * nothing. Scheduling and insertion share the map lock so runPendingCallbacks cannot run
     * between them.
     */
    private void scheduleScoTimeout(Map<Long, Runnable> pendingScos, Runnable onTimeout) {
        if (onTimeout != null) {
            synchronized(pendingScos) {
                long id = TimerManager.getInstance().scheduleTask(1500L, 0L, new ScoTimeoutListener(pendingScos), "sco timeout");
                pendingScos.put(id, onTimeout);
            }

        }
    }

    /**
     * Clears the button manager's cache, only when a client exists and the PTT buttons are
     * enabled; a missing manager is skipped.
     */
    private void resetRecorder() {
        ClientCore client = AppGlobals.getClient();
        if (client != null) {
            if (AppGlobals.getPttButtons().isEnabled()) {
                ButtonManager tracker = AppGlobals.getAnalyticsTracker();
                if (tracker == null) {
                    return;
                }

                tracker.clearCache();
            }

        }
    }

    /**
     * Runs each parked completion once and empties the map, all under the map lock; each entry's
     * timer id goes to TimerManager.isPending before its callback runs.
     */
    private void runPendingCallbacks(Map<Long, Runnable> pendingScos) {
        synchronized(pendingScos) {
            for (Map.Entry<Long, Runnable> entry : pendingScos.entrySet()) {
                TimerManager.getInstance().isPending(entry.getKey());
                entry.getValue().run();
            }

            pendingScos.clear();
        }
    }

    /**
     * Maps the legacy Bluetooth setting to a Transport mode (1 gives ON, 2 gives OFF, any other
     * value AUTO), logs it and applies it. It does nothing before bluetoothController exists, and
     * setInputSource registers it to run again on each change of the setting.
     */
    private void applyLegacyBluetoothMode() {
        if (this.bluetoothController != null) {
            int raw = this.settings.getLegacyBt().getValue();
            Transport.Mode mode;
            switch (raw) {
                case 1:
                    mode = Transport.Mode.ON;
                    break;
                case 2:
                    mode = Transport.Mode.OFF;
                    break;
                default:
                    mode = Transport.Mode.AUTO;
            }

            LogWriter logger = AppGlobals.getCoreSettings();
            String label;
            // The log label is chosen by enum ordinal, so its cases depend on the declaration
            // order of Transport.Mode.
            switch (mode.ordinal()) {
                case 0:
                    label = "auto";
                    break;
                case 1:
                    label = "on";
                    break;
                case 2:
                    label = "off";
                    break;
                default:
                    label = "unknown";
            }
            TextBuilders.appendAndSendError(TextBuilders.newBuilderWith("(AUDIO) Bluetooth legacy mode: "), label, logger);
            this.bluetoothController.setMode(mode);
        }
    }

    protected final ConfigStore settings;
    protected final SettingEntry<Boolean> smartModeSetting;
    protected final SettingEntry<Integer> audioModeSetting;
    /**
     * Captured once in the constructor; getItemCount reads this copy.
     */
    private final int sdkVersion;
    protected AudioManager audioManager;
    /**
     * Holds the id of the newest 3000 ms bluetooth check scheduled by clearQueue, or 0 when none
     * is pending, and also serves as the lock for that id.
     */
    private final LongValue bluetoothCheckLock;
    private String selectedContactId;
    /**
     * The route used when Bluetooth is off: true means speaker and false means earpiece; it starts
     * true.
     */
    private boolean defaultSpeaker = true;
    /**
     * The mode routing runs in now. It is assigned from desiredMode, which onSmartModeChanged
     * updates, only in the constructor and in updateAudioRoute once no locks are held.
     */
    private HeadsetMode currentMode;
    private HeadsetMode desiredMode;

    /**
     * Refreshes the state, then applies routing for IMMEDIATE mode only.
     */
    private void applyRouting(Runnable completion) {
        this.notifyAudioState(false);
        HeadsetMode mode = this.currentMode;
        // Only IMMEDIATE mode applies routing, and it does so on the UI runner; ONDEMAND and any
        // other mode run the completion straight away.
        if (mode != HeadsetMode.IMMEDIATE) {
            TaskRunner.runWith(completion, null);
        } else {
            AppGlobals.getUiRunner().post(() -> {
                this.applyAudioMode(completion);
            });
        }
    }

    /**
     * Starts or stops SCO in modes other than on-demand. With Bluetooth on, it starts SCO and
     * parks the completion on pendingScoStarts. With Bluetooth off after an earlier start, it
     * stops SCO, parks the completion on pendingScoStops and restores the speakerphone unless a
     * wired headset is plugged. In every other case the completion runs at once.
     */
    private void applyAudioMode(Runnable completion) {
        boolean handled = false;
        if (this.currentMode != HeadsetMode.ONDEMAND && this.bluetoothController != null && !this.wiredHeadset) {
            // Acts while anything holds audio, or after an earlier start so that SCO can be
            // stopped.
            if (this.voiceCount > 0 || this.streamCount > 0 || this.deviceLockCount > 0 || this.modeApplied) {
                if (this.bluetoothOn) {
                    if (!this.modeApplied) {
                        AppGlobals.getCoreSettings().logWarning("(AUDIO) Applying audio mode");
                    }

                    this.modeApplied = true;
                    this.scheduleScoTimeout(this.pendingScoStarts, completion);
                    this.bluetoothController.start();
                    handled = completion != null;
                } else if (this.modeApplied) {
                    this.scheduleScoTimeout(this.pendingScoStops, completion);
                    this.bluetoothController.stop();
                    handled = completion != null;
                    this.setSpeakerphone(this.speakerOn && !this.isWiredOn());
                }
            }

            // audioActive is cleared whenever this branch ran, so isConnected reports false after
            // each apply attempt.
            this.audioActive = false;
            this.notifyAudioState(false);
        }

        if (!handled) {
            TaskRunner.runWith(completion, null);
        }
    }

    /**
     * Order matters here. bluetoothController must exist before getRouteStrategy,
     * applyLegacyBluetoothMode and connect use it, and activateRoute builds the Playback before
     * the first route is applied. That first route uses defaultSpeaker (true), and it asks for
     * Bluetooth only if the user wanted it and the controller already reports ready.
     */
    public AudioManagerController(ConfigStore settings) {
        HeadsetMode routeMode = HeadsetMode.IMMEDIATE;
        this.currentMode = routeMode;
        this.desiredMode = routeMode;
        new ArrayList<>();
        this.settings = settings;
        this.smartModeSetting = settings.getOnDemandAudioMode();
        this.audioModeSetting = settings.getLegacyBt();
        this.sdkVersion = Build.VERSION.SDK_INT;
        // Routing starts suppressed when Svc.isInCall() is true at construction.
        this.wiredHeadset = Svc.isInCall();
        this.bluetoothCheckLock = new LongValue();
        Context context = AppGlobals.getAppContext();

        try {
            // A failure from getSystemService is swallowed; a null manager is logged here, and
            // each later AudioManager use checks for null.
            this.audioManager = (AudioManager)context.getSystemService("audio");
        } catch (Throwable ex) {
        }

        if (this.audioManager == null) {
            LogSink log = AppGlobals.getCoreRuntime();
            if (log != null) {
                log.debug("can't obtain the audio manager");
            }
        }

        this.bluetoothPreferred = settings.getUserWantsBluetooth().getValue();
        this.selectedContactId = settings.getStringValue("userWantsWearable");
        // Smart mode on selects ONDEMAND and off selects IMMEDIATE; current and desired start
        // equal, so no switch is pending.
        this.desiredMode = this.smartModeSetting.getValue() ? HeadsetMode.ONDEMAND : HeadsetMode.IMMEDIATE;
        this.currentMode = this.desiredMode;
        this.bluetoothController = new BluetoothHeadsetController(this);
        AppGlobals.getCoreSettings().logWarning(TextBuilders.newBuilderWith("(AUDIO) Mode: ").append(this.getRouteStrategy().getMode()).toString());
        this.applyLegacyBluetoothMode();
        this.bluetoothController.connect();
        this.activateRoute();
        this.speakerAtStart = this.defaultSpeaker;
        boolean bt = this.bluetoothPreferred && this.bluetoothController.isReady();
        this.updateRoute(this.speakerAtStart, bt);
    }

    /**
     * Returns the policy for currentMode. It creates one on first use, and it resets and replaces
     * the cached one when the mode has changed: ordinal 0 gives ImmediateHeadsetPolicy, 1 gives
     * OnDemandHeadsetPolicy, and any other value gives HqHeadsetPolicy.
     */
    private HeadsetPolicy getRouteStrategy() {
        HeadsetPolicy strategy = this.routeStrategy;
        if (strategy != null && strategy.getMode() != this.currentMode) {
            strategy.reset();
            strategy = null;
        }

        if (strategy == null) {
            switch (this.currentMode.ordinal()) {
                case 0:
                    strategy = new ImmediateHeadsetPolicy(this.bluetoothController, this);
                    break;
                case 1:
                    strategy = new OnDemandHeadsetPolicy(this.bluetoothController, this);
                    break;
                default:
                    strategy = new HqHeadsetPolicy(this.bluetoothController, this);
            }
        }

        this.routeStrategy = strategy;
        return strategy;
    }

    /**
     * Takes a device lock, then offers the completion to both routing paths: tryRouteNow serves
     * the modes other than on-demand, and updateAudioRoute serves on-demand mode. If neither
     * reports that it took the completion, it runs here.
     */
    private void runWhenReady(Runnable completion) {
        ++this.deviceLockCount;
        boolean started = this.tryRouteNow(completion);
        boolean updated = this.updateAudioRoute(completion);
        if (!started && !updated) {
            TaskRunner.runWith(completion, null);
        }
    }

    /**
     * Called from the connection subscription in setInputSource; it logs the new state and
     * reapplies the current speaker and Bluetooth choice.
     */
    public static void onWiredHeadsetChanged(AudioManagerController controller, boolean connected) {
        AppGlobals.getCoreSettings().logWarning("(AUDIO) Headset headset connected: " + connected);
        controller.reapplyRoute();
    }

    /**
     * Applies the stored speakerOn and bluetoothOn again through updateRoute, which also restarts
     * VOX.
     */
    @Override
    public void reapplyRoute() {
        this.updateRoute(this.speakerOn, this.bluetoothOn);
    }

    @Override
    public boolean isSpeakerOn() {
        return this.speakerOn;
    }

    /**
     * Playing while any stream counted by clearRoutes has not been released by notifyRouteChanged.
     */
    @Override
    public boolean isPlaying() {
        // Read under the monitor because clearRoutes and notifyRouteChanged change streamCount
        // under the same lock.
        synchronized(this) {
            return this.streamCount > 0;
        }
    }

    /**
     * Appends a snapshot of contacts to the caller's list and leaves contacts unchanged; a null
     * list is ignored.
     */
    @Override
    public void setQueue(List<SortableName> list) {
        if (list != null) {
            synchronized(this.contacts) {
                list.addAll(this.contacts);
            }
        }
    }

    /**
     * Turns Bluetooth back on if the user wanted it and it is off. It then clears the button cache
     * and either resends commands to the active buttons (session open) or binds and announces them
     * through enableRoutes.
     */
    public void restoreBluetooth() {
        if (!this.bluetoothOn && this.bluetoothPreferred) {
            AppGlobals.getCoreSettings().logWarning("(AUDIO) Restoring bluetooth mode");
            this.updateRoute(this.defaultSpeaker, true);
        }

        this.resetRecorder();
        if (this.deviceManager != null) {
            if (this.deviceSessionOpen) {
                this.startRoute();
            } else {
                this.enableRoutes();
            }
        }

    }

    /**
     * Clears the wiredHeadset flag. With Bluetooth on, it also sets speakerLocked, stops SCO
     * outside on-demand mode and schedules the 3000 ms bluetooth check. Rescheduling overwrites
     * the stored id, so onTimer acts only on the newest check, and only the first check in a burst
     * logs the headset change.
     */
    @Override
    public void clearQueue() {
        this.wiredHeadset = false;
        if (this.bluetoothOn) {
            this.speakerLocked = true;
            if (this.currentMode != HeadsetMode.ONDEMAND && this.bluetoothController != null) {
                this.bluetoothController.stop();
            }

            synchronized(this.bluetoothCheckLock) {
                if (this.bluetoothCheckLock.getValue() > 0L) {
                    TimerManager.getInstance().isPending(this.bluetoothCheckLock.getValue());
                } else {
                    AppGlobals.getCoreSettings().logWarning("(AUDIO) Bluetooth headset changed");
                }

                this.bluetoothCheckLock.setValue(TimerManager.getInstance().scheduleTask(3000L, 0L, this, "bluetooth state"));
            }
        }

    }

    /**
     * Acts only when paused is true: it clears the button cache, then resends commands to the
     * active buttons if a session is open, or goes through enableRoutes if not.
     */
    public void applyDeferredRoute(boolean paused) {
        if (paused) {
            this.resetRecorder();
            if (this.deviceManager != null) {
                if (this.deviceSessionOpen) {
                    this.startRoute();
                } else {
                    this.enableRoutes();
                }
            }

        }
    }

    /**
     * Only refreshes the state; routing is not touched.
     */
    @Override
    public void onReady() {
        this.notifyAudioState(false);
    }

    /**
     * Registers one voice holder and, outside on-demand mode, may start SCO at once; refreshRoutes
     * is the matching release.
     */
    @Override
    public void disableRoutes() {
        synchronized(this) {
            ++this.voiceCount;
            this.tryRouteNow(null);
        }

    }

    /**
     * Binds the button bridge on first use, then announces each known button to it.
     */
    @Override
    public void enableRoutes() {
        ButtonBridge deviceManager = this.deviceManager;
        if (deviceManager == null) {
            ButtonBridge bridge = AppGlobals.getSppClient();
            bridge.setSession(this);
            // The second check under the monitor keeps the first bridge stored when two threads
            // race; both then use the stored one.
            synchronized(this) {
                if (this.deviceManager == null) {
                    this.deviceManager = bridge;
                }

                deviceManager = this.deviceManager;
            }
        }

        ClientCore client = AppGlobals.getClient();
        if (client != null) {
            List<BluetoothSppButton> buttons = AppGlobals.getPttButtons().getDevices();
            // When the service exists and the button list is available, each button with a
            // non-empty id gets a command. Otherwise the bridge is reset, but only when no button
            // session is open.
            if (Svc.isCreated() && buttons != null) {
                for(int i = 0; i < buttons.size(); ++i) {
                    String id = buttons.get(i).getId();
                    if (!StringUtils.isEmpty(id)) {
                        deviceManager.sendCommand(id);
                    }
                }
            } else if (!this.deviceSessionOpen) {
                deviceManager.reset();
            }

        }
    }

    /**
     * Calls prepare on the current Playback, if there is one, under the monitor.
     */
    @Override
    public void flushQueue() {
        synchronized(this) {
            if (this.audioMode != null) {
                this.audioMode.prepare();
            }

        }
    }

    /**
     * One second later, moves to the default speaker or earpiece route without Bluetooth if the
     * controller is not ready by then.
     */
    @Override
    public void onOpened() {
        AppGlobals.getUiRunner().postDelayed(() -> {
            if (!this.isActive2()) {
                this.updateRoute(this.defaultSpeaker, false);
            }

        }, 1000);
    }

    @Override
    public SortableName getCurrentItem() {
        return this.wearableContact;
    }

    /**
     * Changes only desiredMode; currentMode follows in updateAudioRoute once both lock counts are
     * zero, so a switch never happens while audio is held.
     */
    public void onSmartModeChanged() {
        boolean enabled = this.smartModeSetting.getValue();
        this.desiredMode = enabled ? HeadsetMode.ONDEMAND : HeadsetMode.IMMEDIATE;
        LogWriter logger = AppGlobals.getCoreSettings();
        TextBuilders.appendAndSendError(TextBuilders.newBuilderWith("(AUDIO) Smart mode "), enabled ? "on" : "off", logger);
        this.scheduleRouteUpdate();
    }

    /**
     * Logs the SCO transition, passes it to the current policy and then settles the callers that
     * are waiting. A report of the same state as before is ignored.
     */
    @Override
    public void onStateChanged(String name, Transport.State state, Transport.State previous) {
        if (previous != state) {
            LogWriter logger = AppGlobals.getCoreSettings();
            StringBuilder builder = TextBuilders.newBuilderWith("(AUDIO) SCO ");
            String label;
            switch (state.ordinal()) {
                case 1:
                    label = "connecting";
                    break;
                case 2:
                    label = "connected";
                    break;
                case 3:
                    label = "disconnected";
                    break;
                default:
                    label = "unknown";
            }

            TextBuilders.appendAndSendError(builder, label, logger);
            this.getRouteStrategy().onStateChanged(state, previous);
            // The first real state after UNKNOWN tells whether SCO was already up: UNKNOWN to
            // CONNECTED sets switchingToBluetooth true, and UNKNOWN to DISCONNECTED sets it false.
            if (previous == Transport.State.UNKNOWN) {
                this.switchingToBluetooth = state != Transport.State.DISCONNECTED;
            }

            if (state != Transport.State.CONNECTING) {
                if (previous == Transport.State.CONNECTING) {
                    // Leaving CONNECTING ends any start wait, whether SCO reached CONNECTED or
                    // fell back to DISCONNECTED.
                    this.runPendingCallbacks(this.pendingScoStarts);
                }

                if (state == Transport.State.DISCONNECTED) {
                    ClientCore client = AppGlobals.getClient();
                    // A drop from CONNECTED while Bluetooth is the chosen route and a message is
                    // being sent schedules the end of that message.
                    if (client != null && previous == Transport.State.CONNECTED) {
                        boolean bt = this.bluetoothOn;
                        if (bt) {
                            if (client.getTalkState().getOutgoingMessage() != null) {
                                AppGlobals.getCoreSettings().logWarning("Message end (bluetooth audio recording device disconnected)");
                                client.scheduleMessageEnd();
                            }
                        }
                    }

                    // In on-demand mode the drop ends a revert wait. In other modes, with
                    // Bluetooth on, modeApplied is cleared so the next holder makes tryRouteNow
                    // start SCO again.
                    if (this.currentMode == HeadsetMode.ONDEMAND) {
                        if (this.scoRetrying) {
                            this.scoRetrying = false;
                        }
                    } else if (!this.wiredHeadset && this.bluetoothOn && this.bluetoothController != null) {
                        this.modeApplied = false;
                        AppGlobals.getCoreSettings().logDebug("(AUDIO) SCO inactive");
                    }

                    this.runPendingCallbacks(this.pendingScoStops);
                }

                // Any state other than CONNECTING clears the start-wait flag.
                this.scoPending = false;
            }
        }
    }

    /**
     * true starts the Playback and false stops it; nothing happens before activateRoute or after
     * clearSelection.
     */
    @Override
    public void setMuted(boolean mute) {
        synchronized(this) {
            if (this.audioMode != null) {
                if (mute) {
                    this.audioMode.start();
                } else {
                    this.audioMode.stop();
                }
            }

        }
    }

    /**
     * On the UI runner, sets both lock counts to zero, logging any count left over, and then
     * reroutes, which reverts on-demand routing and releases focus.
     */
    @Override
    public void resetRoute() {
        AppGlobals.getUiRunner().postDelayed(() -> {
            if (this.focusLockCount != 0) {
                AppGlobals.getCoreSettings().logWarning(TextBuilders.newBuilderWith("(AUDIO) Focus reset: ").append(this.focusLockCount).toString());
                this.focusLockCount = 0;
            }

            if (this.deviceLockCount != 0) {
                AppGlobals.getCoreSettings().logWarning(TextBuilders.newBuilderWith("(AUDIO) Device reset: ").append(this.deviceLockCount).toString());
                this.deviceLockCount = 0;
            }

            this.updateAudioRoute(null);
        }, 0);
    }

    /**
     * true only with a client and a button manager that is scanning.
     */
    @Override
    public boolean isActive() {
        ClientCore client = AppGlobals.getClient();
        if (client == null) {
            return false;
        } else {
            ButtonManager tracker = AppGlobals.getAnalyticsTracker();
            return tracker != null && tracker.isScanning();
        }
    }

    /**
     * Whether the Bluetooth controller exists and reports ready; the class uses this as its test
     * for a usable headset.
     */
    @Override
    public boolean isActive2() {
        return this.bluetoothController != null && this.bluetoothController.isReady();
    }

    /**
     * Applies the speakerphone through AudioManager; a missing manager or a thrown error is logged
     * and otherwise ignored.
     */
    public void setSpeakerphone(boolean value) {
        AudioManager audioManager = this.audioManager;
        if (audioManager == null) {
            AppGlobals.getCoreSettings().logDebug("(AUDIO) Failed to set the speakerphone on (no audio manager)");
        } else {
            try {
                audioManager.setSpeakerphoneOn(value);
            } catch (Throwable ex) {
                AppGlobals.getCoreSettings().logError("(AUDIO) Failed to set the speakerphone on", ex);
            }

        }
    }

    /**
     * Sets wiredHeadset, which suspends routing. With Bluetooth on, it also clears speakerLocked
     * so a pending bluetooth check probes SCO instead of forcing Bluetooth.
     */
    @Override
    public void pausePlayback() {
        this.wiredHeadset = true;
        if (this.bluetoothOn) {
            this.speakerLocked = false;
        }

    }

    /**
     * Chooses speaker (true) or earpiece (false) and turns Bluetooth and the wearable selection
     * off. Both settings are written only if Bluetooth was preferred or a wearable id was stored,
     * so calling it again saves nothing.
     */
    @Override
    public void setSpeakerOn(boolean speaker) {
        boolean changed = this.bluetoothPreferred;
        synchronized(this.contacts) {
            this.wearableContact = null;
            changed |= !StringUtils.isEmpty(this.selectedContactId);
            this.selectedContactId = null;
        }

        this.defaultSpeaker = speaker;
        this.bluetoothPreferred = false;
        if (changed) {
            this.settings.getUserWantsBluetooth().setValue(Boolean.FALSE);
            this.settings.getUserWantsWearable().setValue(null);
        }

        this.updateRoute(speaker, false);
    }

    /**
     * Subscribes to the connection changes unless a live subscription exists, and sends each value
     * to onWiredHeadsetChanged; source must be a ConnectionMonitor or the cast throws. It also
     * registers observers so changes to the smart-mode and legacy-Bluetooth settings take effect;
     * stop resets both settings entries.
     */
    @Override
    public void setInputSource(Connection source) {
        if (this.pttSubscription == null || this.pttSubscription.isDisposed()) {
            this.pttSubscription = ((ConnectionMonitor)source).getConnectionChanges().subscribe((value) -> {
                onWiredHeadsetChanged(this, value);
            }, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION);
        }

        this.smartModeSetting.addObserver(this::onSmartModeChanged);
        this.audioModeSetting.addObserver(() -> {
            this.applyLegacyBluetoothMode();
        });
    }

    /**
     * The stream type for focus requests, with names as in getNameAt. It gives 0 ("phone call")
     * while Bluetooth is the route, or when the earpiece is the default. It gives 3 ("music") when
     * the speaker is the default, or in on-demand mode with Bluetooth on, no stream playing and
     * SCO not running.
     */
    @Override
    public int getState2() {
        if (this.bluetoothOn) {
            return this.currentMode == HeadsetMode.ONDEMAND && this.streamCount == 0 && (this.bluetoothController == null || !this.bluetoothController.isRunning()) ? 3 : 0;
        } else {
            return !this.defaultSpeaker ? 0 : 3;
        }
    }

    /**
     * One shared runnable is created lazily and posted, so each focus lock is counted and applied
     * on the UI runner in post order; closeRoute is the matching release.
     */
    @Override
    @SuppressLint("InlinedApi")
    public void acquireFocus() {
        if (this.focusLockTask == null) {
            this.focusLockTask = () -> {
                ++this.focusLockCount;
                this.updateAudioRoute(null);
            };
        }

        AppGlobals.getUiRunner().post(this.focusLockTask);
    }

    /**
     * Marks the button session open and sends a command to each active bonded button; nothing
     * happens before the bridge is bound.
     */
    @Override
    public void startRoute() {
        ButtonBridge bridge = this.deviceManager;
        if (bridge != null) {
            this.deviceSessionOpen = true;
            BondedDevice[] buttons = this.getRoutes(true);
            for (BondedDevice buttonEntry : buttons) {
                bridge.sendCommand(buttonEntry.getId());
            }
        }
    }

    /**
     * Enabling when no bridge exists yet, or when Bluetooth is wanted but off, waits 2000 ms and
     * restores Bluetooth; otherwise applyDeferredRoute runs on the next UI turn. Disabling also
     * falls back to defaultSpeaker without Bluetooth, applies routing again and restarts VOX.
     */
    @Override
    public void onEnabledChanged(boolean enabled) {
        if (enabled && (this.deviceManager == null || !this.bluetoothOn && this.bluetoothPreferred)) {
            AppGlobals.getUiRunner().postDelayed(this::restoreBluetooth, 2000);
        } else {
            AppGlobals.getUiRunner().postDelayed(() -> {
                this.applyDeferredRoute(enabled);
            }, 0);
        }

        if (!enabled) {
            this.bluetoothOn = false;
            this.speakerOn = this.defaultSpeaker;
            this.applyRouting(null);
            this.refreshCallState();
        } else {
            this.notifyAudioState(false);
        }

    }

    /**
     * Reports audioActive: the applying branch of updateRoute sets it, and a run of
     * applyAudioMode's routing branch clears it.
     */
    @Override
    public boolean isConnected() {
        return this.audioActive;
    }

    @Override
    public Transport getTransport() {
        return this.bluetoothController;
    }

    /**
     * Treats the value as an index into contacts, and an out-of-range value falls back to 0. With
     * 3 entries, 5 selects entry 0; with an empty list nothing is selected.
     */
    @Override
    public void setVolume(int volume) {
        synchronized(this.contacts) {
            if (volume < 0 || this.contacts.size() <= volume) {
                volume = 0;
            }

            if (this.contacts.size() > volume) {
                this.selectItem(this.contacts.get(volume));
            }

        }
    }

    /**
     * Posts the shared release runnable; a release with no focus held only logs, so the count
     * never goes negative.
     */
    @Override
    public void closeRoute() {
        if (this.focusUnlockTask == null) {
            this.focusUnlockTask = () -> {
                if (this.focusLockCount > 0) {
                    --this.focusLockCount;
                    this.updateAudioRoute(null);
                } else {
                    AppGlobals.getCoreSettings().logDebug("(AUDIO) Focus underlock attempted");
                }

            };
        }

        AppGlobals.getUiRunner().post(this.focusUnlockTask);
    }

    /**
     * Stores the requested speaker and Bluetooth choice. With the wiredHeadset flag set or in
     * on-demand mode it only clears modeApplied, leaving the switch to updateAudioRoute while
     * audio is held. Otherwise it marks audio active and runs applyRouting. VOX is restarted in
     * both cases.
     */
    private void updateRoute(boolean speaker, boolean bt) {
        this.bluetoothOn = bt;
        this.speakerOn = speaker;
        if (this.wiredHeadset || this.currentMode == HeadsetMode.ONDEMAND) {
            this.modeApplied = false;
            this.notifyAudioState(false);
        } else {
            this.audioActive = true;
            this.speakerLocked = false;
            LogWriter logger = AppGlobals.getCoreSettings();
            TextBuilders.appendAndSendError(TextBuilders.newBuilderWith("(AUDIO) Speaker ").append(speaker ? "on" : "off").append(", bluetooth "), bt ? "on" : "off", logger);
            this.applyRouting(null);
        }

        ClientCore client = AppGlobals.getClient();
        if (client != null) {
            client.stopVox();
            client.startVox();
        }

    }

    /**
     * Posts a route pass without a completion, so it never waits on SCO.
     */
    private void scheduleRouteUpdate() {
        AppGlobals.getUiRunner().post(() -> {
            this.updateAudioRoute(null);
        });
    }

    /**
     * Holder counts changed under the object monitor: disableRoutes and refreshRoutes change
     * voiceCount, and clearRoutes and notifyRouteChanged change streamCount.
     */
    private int voiceCount;
    private int streamCount;

    /**
     * Starts routing outside on-demand mode when nothing is applied yet and any holder exists; for
     * example, streamCount 1 with modeApplied false calls applyRouting. It returns true only when
     * it passed on a non-null completion, which the caller must then not run.
     */
    private boolean tryRouteNow(Runnable completion) {
        if (this.wiredHeadset) {
            return false;
        } else if (this.currentMode == HeadsetMode.ONDEMAND) {
            return false;
        } else {
            boolean shouldStart = !this.modeApplied && (this.voiceCount > 0 || this.streamCount > 0 || this.deviceLockCount > 0);
            if (!shouldStart) {
                return false;
            } else {
                this.applyRouting(completion);
                return completion != null;
            }
        }
    }

    /**
     * The duration hint of the focus held now: 2 (logged as "full") or 3 (logged as "ducking"),
     * and 0 when none is held. Only a granted request sets it, so a refused request is made again
     * on the next pass.
     */
    int focusType;
    /**
     * Created on the first focus request and kept afterwards; focusType is non-zero only after a
     * grant, so the handler exists whenever focus is abandoned.
     */
    private AudioFocusHandler focusListener;
    private Runnable focusLockTask;
    private Runnable focusUnlockTask;
    /**
     * Cached by getRouteStrategy and rebuilt whenever currentMode differs from its mode.
     */
    private HeadsetPolicy routeStrategy;

    // In on-demand mode, switches to the requested bluetooth/speaker route while audio is held and restores the saved route afterwards.
    private boolean updateAudioRoute(Runnable completion) {
        // Routing only runs with no wired-headset flag, a Bluetooth controller and an audio
        // manager. Otherwise the completion goes straight to TaskRunner, and true is returned when
        // there is one. A true result means the completion was taken, so the caller must not run
        // it too; in the routing path it waits on an SCO state change, a 1500 ms timeout or a retry.
        if (!this.wiredHeadset && this.bluetoothController != null && this.audioManager != null) {
            boolean btActive;
            synchronized(this) {
                // Routing is active only in on-demand mode with a device or focus lock held, and
                // either a stream playing or a voice holder with SCO already running. For example,
                // a device lock of 1, no streams, one voice holder and SCO stopped gives false.
                btActive = this.currentMode == HeadsetMode.ONDEMAND && (this.deviceLockCount > 0 || this.focusLockCount > 0) && (this.streamCount > 0 || this.voiceCount > 0 && this.bluetoothController.isRunning());
            }

            boolean needsUpdate = btActive != this.lastRouteActive;
            // While routing stays active, a change in the wanted route also counts: Bluetooth
            // wanted but not yet requested (ignored while a stop is pending), or, off Bluetooth, a
            // speaker choice that differs from the one applied.
            if (!needsUpdate && btActive) {
                boolean requested = this.bluetoothRequested && !this.scoRetrying;
                needsUpdate = requested != this.bluetoothOn || !this.bluetoothOn && this.speakerSwitching != this.speakerOn;
            }

            boolean waitingHandled = false;
            if (needsUpdate) {
                Transport.State current;
                boolean setRoute;
                boolean useBluetooth;
                // If an earlier revert is still stopping SCO, a new activation waits. It runs
                // itself again every 100 ms, up to 10 times (about a second), before going ahead,
                // and it hands the completion to the retry, hence the true result.
                if (btActive && this.scoRetrying && this.routeRetryCount < 10) {
                    ++this.routeRetryCount;
                    AppGlobals.getUiRunner().postDelayed(() -> {
                        this.updateAudioRoute(completion);
                    }, 100);
                    return true;
                } else {
                    this.routeRetryCount = 0;
                    current = this.bluetoothController.getState();
                    // When routing switches in, the current SCO state and speakerphone are saved
                    // for the revert. spk starts as audioManager != null, so if isSpeakerphoneOn
                    // throws it counts as on; a plugged wired headset records the speaker as off.
                    if (btActive && !this.lastRouteActive) {
                        if (current == Transport.State.UNKNOWN) {
                            this.switchingToBluetooth = false;
                        } else if (!this.scoPending && !this.scoRetrying) {
                            this.switchingToBluetooth = current != Transport.State.DISCONNECTED;
                        }

                        AudioManager audioManager = this.audioManager;
                        boolean spk = audioManager != null;
                        if (audioManager != null) {
                            try {
                                spk = audioManager.isSpeakerphoneOn();
                            } catch (Throwable ex) {
                            }
                        }

                        this.speakerAtStart = spk && !this.isWiredOn();
                    }

                    // A revert restores the saved speaker without Bluetooth. Switching in uses the
                    // requested speaker and Bluetooth and records them for the change test above.
                    if (!btActive) {
                        setRoute = this.speakerAtStart;
                        AppGlobals.getCoreSettings().logWarning(TextBuilders.newBuilderWith("(AUDIO) Reverting to bt = ").append(this.switchingToBluetooth).append(", spk = ").append(this.speakerAtStart).toString());
                        useBluetooth = false;
                    } else {
                        useBluetooth = this.bluetoothOn;
                        this.bluetoothRequested = useBluetooth;
                        setRoute = this.speakerOn;
                        this.speakerSwitching = setRoute;
                        AppGlobals.getCoreSettings().logWarning(TextBuilders.newBuilderWith("(AUDIO) Switching to bt = ").append(this.bluetoothRequested).append(", spk = ").append(this.speakerSwitching).toString());
                    }

                    this.lastRouteActive = btActive;
                    if (useBluetooth) {
                        // Starting Bluetooth waits only when SCO is not yet CONNECTED, or a stop
                        // is pending, and routing is active; then the completion is parked on
                        // pendingScoStarts and scoPending is set. start() is called either way.
                        if (current != Transport.State.CONNECTED || this.scoRetrying) {
                            waitingHandled = btActive && completion != null;
                            if (btActive) {
                                this.scheduleScoTimeout(this.pendingScoStarts, completion);
                                this.scoPending = true;
                            }
                        }

                        this.bluetoothController.start();
                    } else {
                        // A revert with SCO not yet DISCONNECTED parks the completion on
                        // pendingScoStops and sets scoRetrying until the disconnect arrives.
                        if (!btActive && current != Transport.State.DISCONNECTED) {
                            waitingHandled = completion != null;
                            this.scheduleScoTimeout(this.pendingScoStops, completion);
                            this.scoRetrying = true;
                        }

                        this.scoPending = false;
                        this.bluetoothController.stop();
                    }

                    // The speakerphone is set only for routes without Bluetooth, and it is never
                    // turned on while a wired headset is plugged.
                    if (!useBluetooth) {
                        this.setSpeakerphone(setRoute && !this.isWiredOn());
                    }
                }
            } else if (btActive && this.scoPending) {
                this.scheduleScoTimeout(this.pendingScoStarts, completion);
                waitingHandled = completion != null;
            } else if (!btActive && this.scoRetrying) {
                this.scheduleScoTimeout(this.pendingScoStops, completion);
                waitingHandled = completion != null;
            }

            // Request or abandon audio focus depending on the held locks
            boolean focusNeeded = this.currentMode == HeadsetMode.ONDEMAND && this.deviceLockCount > 0 || this.focusLockCount > 0;
            if (focusNeeded) {
                // Full focus (2) is asked for while streams play and ducking focus (3) otherwise;
                // a request is made only when the wanted type differs from the one held.
                int type = this.streamCount > 0 ? 2 : 3;
                if (type != this.focusType) {
                    if (this.focusListener == null) {
                        this.focusListener = new AudioFocusHandler() {
                            @Override
                            public void onAudioFocusChanged(int focusChange) {
                                // The Android transient-loss values -2 and -3 post a
                                // FocusLossTask; other focus changes are ignored here.
                                if (focusChange == -3 || focusChange == -2) {
                                    AppGlobals.getUiRunner().post(new FocusLossTask(AudioManagerController.this));
                                }

                            }
                        };
                    }

                    AudioManager.OnAudioFocusChangeListener listener = this.focusListener.getFocusListener();
                    int result;
                    // The stream type comes from getState2, so focus is requested on the same
                    // stream the audio uses.
                    int stream = this.getState2();
                    if (this.audioManager == null) {
                        AppGlobals.getCoreSettings().logDebug("(AUDIO) Failed to request audio focus (no audio manager)");
                        result = -1;
                    } else {
                        try {
                            result = this.audioManager.requestAudioFocus(listener, stream, type);
                        } catch (Throwable ex) {
                            AppGlobals.getCoreSettings().logError("(AUDIO) Failed to request audio focus", ex);
                            result = -1;
                        }
                    }

                    // 1 means the request was granted. -1 marks a failure already logged above, so
                    // only other codes are logged here.
                    if (result == 1) {
                        this.focusType = type;
                        AppGlobals.getCoreSettings().logWarning(TextBuilders.newBuilderWith("(AUDIO) Acquired ").append(type == 3 ? "ducking" : "full").append(" audio focus").toString());
                    } else if (result != -1) {
                        AppGlobals.getCoreSettings().logDebug("(AUDIO) Failed to acquire audio focus (" + result + ")");
                    }
                }
            } else if (this.focusType != 0) {
                this.focusType = 0;
                AudioManager.OnAudioFocusChangeListener listener = this.focusListener.getFocusListener();
                int result;
                if (this.audioManager == null) {
                    AppGlobals.getCoreSettings().logDebug("(AUDIO) Failed to abandon audio focus (no audio manager)");
                    result = -1;
                } else {
                    try {
                        result = this.audioManager.abandonAudioFocus(listener);
                    } catch (Throwable ex) {
                        AppGlobals.getCoreSettings().logError("(AUDIO) Failed to abandon audio focus", ex);
                        result = -1;
                    }
                }

                if (result == 1) {
                    AppGlobals.getCoreSettings().logWarning("(AUDIO) Released audio focus");
                } else if (result != -1) {
                    AppGlobals.getCoreSettings().logDebug("(AUDIO) Failed to release audio focus (" + result + ")");
                }
            }

            // A pending smart mode change is applied once nothing holds the audio
            if (this.deviceLockCount == 0 && this.focusLockCount == 0 && this.currentMode != this.desiredMode) {
                this.currentMode = this.desiredMode;
                if (this.currentMode == HeadsetMode.ONDEMAND) {
                    this.switchingToBluetooth = false;
                    this.speakerAtStart = !this.isWiredOn();
                    this.bluetoothController.stop();
                    this.setSpeakerphone(this.speakerAtStart);
                } else {
                    this.updateRoute(true, false);
                }
            }

            // True only when a completion was parked on an SCO wait.
            return waitingHandled;
        } else {
            // No routing in this case: the completion runs at once, and true tells the caller not
            // to run it again.
            TaskRunner.runWith(completion, null);
            return completion != null;
        }
    }

    /**
     * Each timer call also gives tryRouteNow a chance. The rest handles only the newest bluetooth
     * check scheduled by clearQueue; any id that differs from the stored one stops here.
     */
    @Override
    public void onTimer(long id) {
        this.tryRouteNow(null);
        synchronized(this.bluetoothCheckLock) {
            if (this.bluetoothCheckLock.getValue() != id) {
                return;
            }

            this.bluetoothCheckLock.setValue(0L);
        }

        // With Bluetooth off only a state refresh is needed. With speakerLocked set, Bluetooth is
        // forced back on without probing and the route is worked out again.
        if (!this.bluetoothOn) {
            this.notifyAudioState(false);
        } else if (this.speakerLocked) {
            this.updateRoute(false, true);
            this.scheduleRouteUpdate();
        } else {
            (new BackgroundTask("Check audio device") {
                @Override
                protected void doWork() {
                    AudioManagerController controller = AudioManagerController.this;
                    if (controller.bluetoothOn) {
                        boolean bluetoothScoOn;
                        try {
                            if (controller.isActive2()) {
                                AudioManager audioManager = controller.audioManager;
                                bluetoothScoOn = audioManager != null && audioManager.isBluetoothScoOn();
                            } else {
                                bluetoothScoOn = false;
                            }
                        } catch (Throwable ex) {
                            bluetoothScoOn = false;
                        }

                        if (!bluetoothScoOn) {
                            if (!controller.isWiredOn()) {
                                controller.defaultSpeaker = true;
                            }

                            if (!controller.isActive2()) {
                                if (controller.currentMode != HeadsetMode.ONDEMAND) {
                                    AppGlobals.getCoreSettings().logDebug("Bluetooth headset is no longer available, switching to normal mode");
                                }
                                controller.updateRoute(controller.defaultSpeaker, false);
                                return;
                            }

                            if (controller.currentMode != HeadsetMode.ONDEMAND) {
                                AppGlobals.getCoreSettings().logDebug("Bluetooth headset is still available but not connected, reconnect it");
                            }
                            controller.updateRoute(controller.defaultSpeaker, true);
                            return;
                        }
                    }

                    // Reached when Bluetooth is off by now or SCO is on; only a state refresh is
                    // needed.
                    controller.notifyAudioState(false);
                }
            }).start();
        }
    }

    /**
     * Passes the status to the button bridge. A non-urgent error with Bluetooth on triggers a
     * check on the UI runner; if the controller is no longer ready, Bluetooth is dropped and the
     * default becomes the speaker unless a wired headset is plugged.
     */
    @Override
    public void onError(boolean urgent, String text) {
        if (this.deviceManager != null) {
            this.deviceManager.notifyStatus(urgent, text);
        }

        if (!urgent && this.bluetoothOn) {
            AppGlobals.getUiRunner().post(() -> {
                if (!this.isActive2()) {
                    this.bluetoothOn = false;
                    if (!this.isWiredOn()) {
                        this.defaultSpeaker = true;
                    }

                    this.updateRoute(this.defaultSpeaker, false);
                }

            });
        }

        this.notifyAudioState(false);
    }

    /**
     * Stops the current Playback and builds a new one through createAudioMode, under the monitor,
     * so setMuted and flushQueue never see a half-replaced value.
     */
    @Override
    public void activateRoute() {
        synchronized(this) {
            if (this.audioMode != null) {
                this.audioMode.stop();
            }

            this.audioMode = this.createAudioMode();
        }
    }

    /**
     * Priority order: a selected wearable, then Bluetooth when it is chosen and ready, then the
     * earpiece when the device has telephony and the speaker is not the default, and otherwise the
     * speaker.
     */
    @Override
    public AudioRouter.Route getRoute() {
        if (this.wearableContact != null) {
            return AudioRouter.Route.WEARABLE;
        } else if (this.isActive2() && this.bluetoothOn) {
            return AudioRouter.Route.BLUETOOTH;
        } else {
            return DeviceInfo.hasTelephony() && !this.defaultSpeaker ? AudioRouter.Route.EARPIECE : AudioRouter.Route.SPEAKER;
        }
    }

    /**
     * Passes the message to the button bridge once it is bound.
     */
    @Override
    public void onMessage(boolean action, String text) {
        if (this.deviceManager != null) {
            this.deviceManager.notifyError(action, text);
        }

    }

    @Override
    public void clearSelection() {
        synchronized(this) {
            if (this.audioMode != null) {
                this.audioMode.stop();
                this.audioMode = null;
            }

        }
    }

    /**
     * Removes the matching entry from the sorted list, and clears the selection if its name
     * matches ignoring case. Listeners are notified only if something changed; any encoder for
     * that entry is cancelled either way.
     */
    @Override
    public void addItem(SortableName value) {
        if (value != null) {
            boolean changed = false;
            synchronized(this.contacts) {
                SortableName removed = (SortableName)AudioUtils.removeSorted(SortableName.Companion.obtainNameComparator(), this.contacts, value);
                changed |= removed != null;
                if (this.wearableContact != null && app.session.StringUtils.compareIgnoreCaseNullSafe(this.wearableContact.getName(), value.getName()) == 0) {
                    this.wearableContact = null;
                    changed = true;
                }
            }

            if (changed) {
                this.notifyAudioState(true);
            }

            ClientCore client = AppGlobals.getClient();
            if (client != null) {
                client.getTalkState().cancelEncoderFor(value);
            }

        }
    }

    /**
     * Asks AudioManager whether a wired headset is plugged; no manager or a thrown error counts as
     * not plugged.
     */
    public boolean isWiredOn() {
        if (this.audioManager == null) {
            return false;
        } else {
            try {
                return this.audioManager.isWiredHeadsetOn();
            } catch (Throwable ex) {
                return false;
            }
        }
    }

    /**
     * Does the same removal as addItem for each non-null entry, with one notification for the
     * whole batch; encoders are cancelled entry by entry while the list lock is held.
     */
    @Override
    public void addItems(List<SortableName> items) {
        if (items != null) {
            boolean changed = false;
            synchronized(this.contacts) {
                for(int i = 0; i < items.size(); ++i) {
                    SortableName item = items.get(i);
                    if (item != null) {
                        SortableName removed = (SortableName)AudioUtils.removeSorted(SortableName.Companion.obtainNameComparator(), this.contacts, item);
                        changed |= removed != null;
                        if (this.wearableContact != null && app.session.StringUtils.compareIgnoreCaseNullSafe(this.wearableContact.getName(), item.getName()) == 0) {
                            this.wearableContact = null;
                            changed = true;
                        }
                    }

                    ClientCore client = AppGlobals.getClient();
                    if (client != null) {
                        client.getTalkState().cancelEncoderFor(item);
                    }
                }
            }

            if (changed) {
                this.notifyAudioState(true);
            }

        }
    }

    /**
     * Returns 0 with Bluetooth off. With Bluetooth on it returns 0 for one manufacturer and model
     * match and for SDK levels below 21, and 7 otherwise.
     */
    @Override
    @SuppressLint("InlinedApi")
    public int getItemCount() {
        if (!this.bluetoothOn) {
            return 0;
        } else {
            if (app.session.StringUtils.indexOfIgnoreCase(Build.MANUFACTURER, "asus") >= 0 && app.session.StringUtils.indexOfIgnoreCase(DeviceInfo.getDeviceModel(), "P001") >= 0) {
                return 0;
            }

            int sdkVersion = this.sdkVersion;
            if (sdkVersion >= 24) {
                return 7;
            }

            if (sdkVersion >= 21) {
                return 7;
            }

            return 0;
        }
    }

    /**
     * The Bluetooth controller's name, or null when there is no controller.
     */
    @Override
    public String getLabel() {
        return this.bluetoothController == null ? null : this.bluetoothController.getName();
    }

    /**
     * Releases one voice holder; unlike notifyRouteChanged, it does not trigger a route pass.
     */
    @Override
    public void refreshRoutes() {
        synchronized(this) {
            --this.voiceCount;
        }

    }

    /**
     * Releases one stream holder and posts a route pass, which may revert on-demand routing or
     * move focus from full to ducking.
     */
    @Override
    public void notifyRouteChanged() {
        synchronized(this) {
            --this.streamCount;
            this.scheduleRouteUpdate();
        }

    }

    /**
     * Factory that activateRoute calls and subclasses can override; this one returns a
     * MediaButtonRegistrar on the shared AudioManager, which may be null.
     */
    protected Playback createAudioMode() {
        return new MediaButtonRegistrar(this.audioManager);
    }

    /**
     * The position of the selection in the sorted list, found by AudioUtils.indexOfSorted.
     */
    @Override
    public int getIndex() {
        synchronized(this.contacts) {
            return AudioUtils.indexOfSorted(SortableName.Companion.obtainNameComparator(), this.contacts, this.wearableContact);
        }
    }

    /**
     * Posts runWhenReady, so the device lock and any routing happen on the UI runner; runLater is
     * the matching release.
     */
    @Override
    public void runOnUi(Runnable runnable) {
        AppGlobals.getUiRunner().post(() -> {
            this.runWhenReady(runnable);
        });
    }

    /**
     * Calls selectDevice for each bonded button whose id is not in names, then marks the button
     * session closed; names must not be null once a bridge is bound.
     */
    @Override
    public void setNames(List<String> names) {
        ButtonBridge deviceManager = this.deviceManager;
        if (deviceManager != null) {
            BondedDevice[] buttons = this.getRoutes(false);

            for (BondedDevice entry : buttons) {
                if (!names.contains(entry.getId())) {
                    deviceManager.selectDevice(entry.getId());
                }
            }

            this.deviceSessionOpen = false;
        }
    }

    /**
     * The item is matched by name in the sorted list, and an unmatched or null item clears the
     * selection. routeUpdated tells whether the selection changed, and changed tells whether the
     * stored id differs ignoring case; the setting is written only when both are true. Selecting
     * the entry that is already selected gives routeUpdated false, so nothing is notified or
     * saved.
     */
    @Override
    public void selectItem(SortableName item) {
        boolean changed = true;
        boolean routeUpdated;
        String id = null;
        synchronized(this.contacts) {
            if (item == null) {
                routeUpdated = this.wearableContact != null;
                this.wearableContact = null;
            } else {
                SortableName match = (SortableName)AudioUtils.findSorted(SortableName.Companion.obtainNameComparator(), this.contacts, item);
                if (match != null) {
                    routeUpdated = this.wearableContact != match;
                    this.wearableContact = match;
                } else {
                    routeUpdated = this.wearableContact != null;
                    this.wearableContact = null;
                }
            }

            String current = this.selectedContactId;
            SortableName contact = this.wearableContact;
            String selected = contact != null ? contact.getName() : null;
            if (app.session.StringUtils.compareIgnoreCaseNullSafe(current, selected) == 0) {
                changed = false;
            }
            contact = this.wearableContact;
            if (contact != null) {
                id = contact.getName();
            }
            this.selectedContactId = id;
        }

        if (routeUpdated) {
            this.notifyAudioState(false);
            if (changed) {
                this.settings.getUserWantsWearable().setValue(id);
            }
        }

    }

    /**
     * Registers one stream holder and, outside on-demand mode, may start SCO at once;
     * notifyRouteChanged is the matching release.
     */
    @Override
    public void clearRoutes() {
        synchronized(this) {
            ++this.streamCount;
            this.tryRouteNow(null);
        }

    }

    /**
     * Ends the connection subscription, resets the bridge and resets both settings entries;
     * setInputSource can subscribe again afterwards.
     */
    @Override
    public void stop() {
        if (this.pttSubscription != null && !this.pttSubscription.isDisposed()) {
            this.pttSubscription.dispose();
            this.pttSubscription = null;
        }

        ButtonBridge deviceManager = this.deviceManager;
        if (deviceManager != null) {
            deviceManager.reset();
        }

        this.smartModeSetting.reset();
        this.audioModeSetting.reset();
    }

    @Override
    public boolean isBusy2() {
        return this.deviceSessionOpen;
    }

    /**
     * The number of entries in contacts.
     */
    @Override
    public int getMode() {
        return this.contacts.size();
    }

    /**
     * Sets the Bluetooth preference and clears any wearable selection. The settings are written
     * only when the preference changed or a wearable id was stored. Routing then keeps
     * defaultSpeaker and turns Bluetooth on or off.
     */
    @Override
    public void setEnabled(boolean value) {
        boolean changed = this.bluetoothPreferred != value;
        synchronized(this.contacts) {
            this.wearableContact = null;
            changed = changed | !StringUtils.isEmpty(this.selectedContactId);
            this.selectedContactId = null;
        }

        this.bluetoothPreferred = value;
        if (changed) {
            this.settings.getUserWantsBluetooth().setValue(this.bluetoothPreferred);
            this.settings.getUserWantsWearable().setValue(null);
        }

        this.updateRoute(this.defaultSpeaker, value);
    }

    /**
     * Two seconds later, returns to Bluetooth if the controller is ready by then.
     */
    @Override
    public void onClosed() {
        AppGlobals.getUiRunner().postDelayed(() -> {
            if (this.isActive2()) {
                this.updateRoute(this.defaultSpeaker, true);
            }

        }, 2000);
    }

    /**
     * Releases a device lock on the UI runner and runs the completion once routing allows it.
     */
    @Override
    public void runLater(Runnable completion) {
        AppGlobals.getUiRunner().postDelayed(() -> {
            this.releaseDeviceLock(completion);
        }, 0);
    }

    /**
     * The same stream choice as getState2, except that the Bluetooth route gives 6 ("bluetooth" in
     * getNameAt), and the on-demand case also falls to 3 when the controller is not ready.
     */
    @Override
    public int getVolume() {
        if (this.bluetoothOn) {
            return this.currentMode == HeadsetMode.ONDEMAND && this.streamCount == 0 && (this.bluetoothController == null || !this.bluetoothController.isReady() || !this.bluetoothController.isRunning()) ? 3 : 6;
        } else {
            return !this.defaultSpeaker ? 0 : 3;
        }
    }

    /**
     * An empty array before the bridge is bound, so callers can loop without a null check.
     */
    @Override
    public BondedDevice[] getRoutes(boolean active) {
        return this.deviceManager != null ? this.deviceManager.getButtons(active) : new BondedDevice[0];
    }

    /**
     * The label for the stream types that getState2 and getVolume return; any value other than 0
     * or 6 reads as "music".
     */
    @Override
    public String getNameAt(int stream) {
        String source;
        switch (stream) {
            case 0:
                source = "phone call";
                break;
            case 6:
                source = "bluetooth";
                break;
            default:
                source = "music";
        }

        return source;
    }

    @Override
    public void removeItem(SortableName item) {
    }

    /**
     * Passes the timer id to EventDispatcher with this controller as the target.
     */
    @Override
    public void onTimerTick(long id) {
        EventDispatcher.dispatch(this, id);
    }
}
