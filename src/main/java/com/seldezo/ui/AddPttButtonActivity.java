/*
 * Runs a dialog that waits for the user to press a push-to-talk button so it can be added.
 * onResume turns on the adding mode, installs this activity as a key and button handler, builds
 * the dialog with its instructions and a switch, and starts the BLE scan and the audio route. The
 * button manager's status callbacks and Bluetooth state changes update the scan and the
 * instruction text. Any handled button, dialog callback or detection error ends the activity.
 * onStop undoes the resume steps and pushes the current BLE and SPP device lists again.
 */
package com.seldezo.ui;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ClientService;
import com.seldezo.client.core.ConfigStore;
import com.seldezo.client.core.Contact;
import com.seldezo.core.Permissions;
import com.seldezo.core.bluetooth.AudioOutput;
import com.seldezo.core.bluetooth.ButtonManager;
import com.seldezo.core.bluetooth.StatusListener;
import com.seldezo.platform.App;
import com.seldezo.platform.DeviceInfo;
import com.seldezo.platform.buttons.BluetoothLePttButton;
import com.seldezo.platform.buttons.BluetoothSppButton;
import com.seldezo.platform.input.ButtonHandler;
import com.seldezo.platform.input.ButtonInputRouter;
import com.seldezo.platform.input.KeyInputHandler;

import app.core.audio.AudioRouter;
import settings.SettingEntry;
import app.text2.Strings;

import java.util.ArrayList;
import java.util.List;

public class AddPttButtonActivity
    extends SeldezoActivityBase
    implements StatusListener, DialogCallback, ButtonHandler 
{    
    public static final int DEFAULT_VALUE = 0;
    
    /**
     * Both come from Analytics when the activity is constructed and may be null; every use checks
     * for that.
     */
    private final KeyInputHandler keyHandler = Analytics.getKeyInputHandler();
    private final ClientService scanner = Analytics.getClientService();
    /**
     * Set in onCreate; onResume skips building the dialog while it is null.
     */
    private ConfigStore buttonSettings;

    private View dialogView;
    /**
     * Set by finish(), so shouldIgnoreKeys drops key and signal events that arrive afterwards.
     */
    private boolean finishRequested;
    private CompoundButton ainaSwitch;
    private TextView instructionsText;
    private SettingEntry<Boolean> ainaSwitchValue;

    /**
     * Back, Enter and the D-pad keys, including the diagonals, are never passed to keyHandler; any
     * other key, such as a volume key, is forwarded. Nothing is forwarded while shouldIgnoreKeys()
     * is true.
     */
    static void forwardKeyEvent(final AddPttButtonActivity self, int keyCode, KeyEvent event) {
        if (self.shouldIgnoreKeys()) {
            return;
        }
        boolean skipDefault = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_DPAD_UP_LEFT:
            case KeyEvent.KEYCODE_DPAD_DOWN_LEFT:
            case KeyEvent.KEYCODE_DPAD_UP_RIGHT:
            case KeyEvent.KEYCODE_DPAD_DOWN_RIGHT:
                skipDefault = true;
                break;

            default:
                break;
        }

        if (!skipDefault) {
            self.keyHandler.onKeyEvent(event);
        }
    }

    /**
     * Sends the IDs of the known BLE buttons to the button manager, or an empty list when there
     * are none; nothing happens without a manager.
     */
    private void updateBleDeviceList() {
        ButtonManager manager = App.getButtonManager();
        if (manager == null) {
            return;
        }

        List<BluetoothLePttButton> devices = App.getPttButtons().getKnownDevices();
        ArrayList<String> deviceList = new ArrayList<String>();
        if (devices != null) {
            for (int i = 0; i < devices.size(); i++) {
                String id = devices.get(i).getId();
                deviceList.add(id);
            }
        }

        manager.setDeviceList(deviceList);
    }
    
    /**
     * Sends the IDs of the SPP buttons to the audio router as its names; an empty list is sent
     * when there are none.
     */
    private void updateDeviceList() {
        List<BluetoothSppButton> devices = App.getPttButtons().getDevices();
        ArrayList<String> deviceList = new ArrayList<String>();
        if (devices != null) {
            for (int i = 0; i < devices.size(); i++) {
                String id = devices.get(i).getId();
                deviceList.add(id);
            }
        }

        AudioRouter audioRouter = Analytics.getAudioRouter();
        if (audioRouter != null) {
            audioRouter.setNames(deviceList);
        }
    }

    private boolean shouldIgnoreKeys() {
        // Events are ignored unless both dialog checks pass and finish has not been requested.
        return
            (!isDialogShowing2()) ||
            (!hasDialog()) ||
            finishRequested;
    }
    
    /**
     * The scan needs location services on, coarse or fine location permission, and a non-null,
     * enabled manager; the first two failures are logged as warnings.
     */
    private void startBleScan() {
        if (!DeviceInfo.isLocationEnabled()) {
            App.getLogger().warning("(BLE) Not scanning the devices: location is not enabled");
            return;
        }

        if ((!Permissions.hasCoarseLocationPermission()) &&
            (!Permissions.hasFineLocationPermission()))
        {
            App.getLogger().warning("(BLE) Not scanning the devices: location permission is not granted");
            return;
        }

        ButtonManager manager = App.getButtonManager();
        boolean isBleOn = (manager != null) && manager.isEnabled();
        if (isBleOn) {            
            manager.startScan();
        }
    }
    
    private void prepareScan() {
        AudioRouter audioRouter = Analytics.getAudioRouter();
        if (audioRouter == null) {
            return;
        }
        audioRouter.startRoute();
    }
    
    private void stopBleScan() {
        ButtonManager manager = App.getButtonManager();
        if (manager == null) {
            return;
        }
        manager.stopScan();
    }
    
    /**
     * The switch is shown only when some audio route's name starts with "APTT". It is disabled
     * when the value is local, and its checked state mirrors the stored value.
     */
    private void updateAinaSwitch() {
        if ((ainaSwitch == null) || (ainaSwitchValue == null)) {
            return;
        }
        Strings strings = App.getStrings();
        ainaSwitch.setText(strings.getString("advanced_ptt_key_waiting_aina_switch"));    
    
        boolean visible = false;
        AudioRouter audioRouter = Analytics.getAudioRouter();
        if (audioRouter != null) {
            AudioOutput[] devices = audioRouter.getRoutes(false);
            for (AudioOutput device: devices) {
                String name = device.getName();
                if ((name != null) && (name.startsWith("APTT"))) {
                    visible = true;
                    break;
                }
            }
        }
        ainaSwitch.setVisibility(visible ? View.VISIBLE : View.GONE);
        ainaSwitch.setEnabled(!ainaSwitchValue.isLocal());
        ainaSwitch.setChecked(ainaSwitchValue.getValue());
    }

    private void updateInstructions() {
        if (dialogView == null) {
            return;
        }

        Strings strings = App.getStrings();
        ButtonManager buttonManager = App.getButtonManager();
        String text = null;
        
        // Looked up on each call and kept, so cancel() can later change the press prompt to a
        // release prompt.
        instructionsText = (TextView)dialogView.findViewById(R.id.additional_instructions);
        instructionsText.setText(strings.getString("advanced_ptt_key_waiting_instructions_press"));
        
        // On API 18 and later with Bluetooth on, the BLE text applies, and later checks override
        // earlier ones. For example, with location off and no location permission, the permission
        // message wins over the help text. Otherwise the classic text is used, chosen by whether
        // the device has Bluetooth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if ((buttonManager != null) && (buttonManager.isBluetoothOn())) {
                // BLE mode.
                text = DeviceInfo.hasBluetooth() ? strings.getString("advanced_ptt_key_waiting_description_bluetooth_ble") : strings.getString("advanced_ptt_key_waiting_description_ble");

                // If there are problems with Location settings or permissions, override the text with problem description, if any.
                if ((!DeviceInfo.isLocationEnabled()) || (!buttonManager.isEnabled())) {
                    text = strings.getString("advanced_ptt_key_waiting_help");
                }
                if ((!Permissions.hasCoarseLocationPermission()) &&
                    (!Permissions.hasFineLocationPermission()))
                {
                    text = strings.getString("advanced_ptt_key_waiting_location_permission");
                }
            } else {
                // Classic mode.
                text = DeviceInfo.hasBluetooth() ? strings.getString("advanced_ptt_key_waiting_description_bluetooth") : strings.getString("advanced_ptt_key_waiting_description");
            }
        } else {
            // Old Android, classic mode.
            text = DeviceInfo.hasBluetooth() ? strings.getString("advanced_ptt_key_waiting_description_bluetooth") : strings.getString("advanced_ptt_key_waiting_description");
        }
        
        TextView description = (TextView)dialogView.findViewById(R.id.message);
        description.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setLightTheme(com.seldezo.platform.AppGlobals.getConfig().getLightTheme().getValue());
        // The theme is set before super.onCreate, so the window is created with it.
        int theme = isLightTheme() ? R.style.Invisible_White : R.style.Invisible_Black;
        setTheme(theme);

        super.onCreate(savedInstanceState);
        buttonSettings = App.getConfig();

        SeldezoBaseApplication app = SeldezoBaseApplication.getInstance();
        app.markActive();
        
        // Both background drawables are cleared, so the activity draws nothing behind the dialog.
        getWindow().setBackgroundDrawable(null);
        getWindow().getDecorView().setBackgroundDrawable(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, only ButtonInputRouter keeps handling keys and the scanner is paused;
        // onResume puts this activity back in front of the router.
        if (keyHandler != null) {
            keyHandler.addHandler(ButtonInputRouter.Companion.getInstance());
        }
        if (scanner != null) {
            scanner.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.getInstance().trackScreen("/Settings/PTTButtons/AddButton", null);
    	// The adding flag stays on while resumed and is cleared in onStop.
    	App.getPttButtons().setEnabled(true);
    	if (scanner != null) {
    	    scanner.close();
    	}

        if (keyHandler != null) {
            keyHandler.addCallbacks(new ButtonHandler[] { this, ButtonInputRouter.Companion.getInstance() });
        }

        // The remaining setup runs only when the activity is resumed and not finishing.
        if (!(isResumed() && !isFinishing())) {
            return;
        }

        ConfigStore buttonSettings = this.buttonSettings;
        if (buttonSettings == null) {
            return;
        }

        // Returning to a dialog that is still showing only refreshes its text instead of building
        // a second one.
        if (isDialogShowing2()) {
            updateInstructions();
            return;
        }

        SeldezoClientHelper.getClient().ensureStarted();
        // Clears any stale view references and the previous switch value before a new dialog is
        // built.
        onDialogDismissed();

        ainaSwitchValue = buttonSettings.getAInaPttSpp();
        ainaSwitchValue.addObserver(new AddPttButtonCallback(this));
        dialogView = this.getLayoutInflater().inflate(R.layout.dialog_add_ptt_button, null);
        ainaSwitch = (CompoundButton)dialogView.findViewById(R.id.ainaSppSwitch);
        updateInstructions();
        updateAinaSwitch();
        // Each toggle stores the new value, pushes both device lists again and restarts the BLE
        // scan by stopping it before starting it.
        ainaSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            buttonSettings.getAInaPttSpp().setValue(isChecked);
            updateDeviceList();
            prepareScan();
            updateBleDeviceList();
            stopBleScan();
            startBleScan();            
        });

        BaseDialog helper = new PttButtonKeyHandler(this, true, true, false);
        Strings strings = App.getStrings();
        onDialogCreated(helper.createDialogWithView(
            this, strings.getString("advanced_ptt_key_waiting"), dialogView, false
        ));
        helper.setNegativeButton(strings.getString("button_cancel"), new DialogDismissListener(helper));
        // If the dialog cannot be shown, the activity finishes; otherwise status callbacks are
        // registered and both scans start.
        if (helper.showDialog() != null) {
            ButtonManager manager = App.getButtonManager();
            if (manager != null) {
                manager.addStatusListener(this);
            }
            startBleScan();
            prepareScan();
        } else {
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // This undoes onResume: the listener is removed, the adding flag is cleared and the scan is
        // stopped. Both lists are pushed again and the dialogs are dismissed.
        ButtonManager manager = App.getButtonManager();
        if (manager != null) {
            manager.removeStatusListener(this);
        }
        SeldezoBaseApplication app = SeldezoBaseApplication.getInstance();
        app.markInactive();
        App.getPttButtons().setEnabled(false);
        stopBleScan();
        updateBleDeviceList();
        updateDeviceList();
        dismissDialogs();
    }

    @Override
    public void onDialogDismissed() {
        super.onDialogDismissed();
        // With these cleared, updateInstructions, updateAinaSwitch and cancel do nothing until
        // onResume builds the dialog again.
        dialogView = null;
        ainaSwitch = null;
        instructionsText = null;
        if (ainaSwitchValue != null) {
            ainaSwitchValue.reset();
            ainaSwitchValue = null;
        }
    }

    @Override
    public void onDeviceStatus(String address, String name) {
        // While the switch is on, devices whose names start with "APTT" are logged and not
        // selected; every other reported device is selected through the manager.
        if (ainaSwitchValue.getValue()) {
            if ((name != null) && (name.startsWith("APTT"))) {
                App.getLogger().error("(BLE) Not connecting to device with MAC address = " + address + "; name = " + name);
                return;
            }
        }
        ButtonManager manager = App.getButtonManager();
        if (manager != null) {
            manager.selectDevice(address);
        }   
    }

    @Override
    public void onDeviceEvent(String address, String name) {
    }

    @Override
    public void onDeviceError(String address, String name) {
    }
    
    @Override
    public void onSignalChanged(int mode, int device) {
        if (shouldIgnoreKeys()) {
            return;
        }
        // Only STATE_ON and STATE_OFF change the scan; any other value just refreshes the
        // instructions.
        if (device == BluetoothAdapter.STATE_ON) {
            startBleScan();
            prepareScan();
        } else if (device == BluetoothAdapter.STATE_OFF) {
            stopBleScan();
            updateBleDeviceList();
            updateDeviceList();
        }
        updateInstructions();
    }

    @Override
    public boolean handleButton(Contact button) {
        // Any button reaching this handler ends the activity, and it is reported as handled.
        finish();
        return true;
    }

    @Override
    public void cancel() {
        // Changes the prompt from press to release. It does nothing once the dialog views are
        // cleared, and when called off the main thread it reposts itself there.
        if (instructionsText == null) {
            return;
        }
        if (this.getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
            runOnUiThread(this::cancel);
            return;
        }

        Strings strings = App.getStrings();
        instructionsText.setText(strings.getString("advanced_ptt_key_waiting_instructions_release"));
    }

    @Override
    public void onCallback() {
        finish();
    }

    @Override
    public void finish() {
        // The flag is set before the base finish so that events arriving during the close are
        // already ignored.
        finishRequested = true;
        super.finish();
    }

    @Override
    public void release() {
        // A detection failure shows an error toast and closes the activity.
        Strings strings = App.getStrings();
        Svc.showToast(strings.getString("ptt_buttons_error_detecting"), null);
        finish();
    }

    /**
     * Static entry point that lets other code refresh the switch on the given activity.
     */
    public static void refreshAinaSwitch(final AddPttButtonActivity activity) {
        activity.updateAinaSwitch();
    }
}
