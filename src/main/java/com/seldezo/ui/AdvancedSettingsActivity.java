/*
 * Settings screen for call setup, the mobile and Wi-Fi keep-alive intervals and TCP-only modes,
 * TLS and analytics, all backed by SettingEntry values from App.getConfig(). onCreate binds the
 * controls and finishes if any is missing. It then fills the texts and spinners and loads every
 * control from its setting with force set. An event with code 100 refreshes the controls without
 * force, so edits the user has not saved yet are kept. When the activity is finishing, onPause
 * writes the controls back. It asks the client to apply the settings once ready only if a
 * keep-alive, TCP-only or TLS value changed.
 */
package com.seldezo.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import app.events.Event;
import settings.SettingEntry;
import settings.SettingsCatalog;
import app.text2.Strings;
import com.lanrinex.pocid.R;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.ConfigStore;
import com.seldezo.client.core.NetworkConfig;
import com.seldezo.platform.App;

public class AdvancedSettingsActivity extends SeldezoActivity {

	/**
	 * Keep-alive choices in seconds; the spinner position equals the index in this array, and
	 * stored values are in seconds.
	 */
	private static final int[] keepAliveOptions = new int[] { 30, 50, 80, 110, 140, 230, 290, 590 };
	
	private ConfigStore settings;
	private CheckBox asyncSetupCheckBox;
    private CheckBox presetupCheckBox;
    private TextView mobileKeepAliveTitle;
    private Spinner mobileKeepAliveSpinner;
    private CheckBox mobileTcpOnlyCheckBox;
    private TextView wifiKeepAliveTitle;
    private Spinner wifiKeepAliveSpinner;
    private CheckBox wifiTcpOnlyCheckBox;
    private CheckBox tlsCheckBox;
    private CheckBox disableAnalyticsCheckBox;

    private void populateSpinner(Spinner spinner) {
    	// Resetting the adapter would lose the selection, so the position is saved first and
    	// restored afterwards.
    	int index = spinner.getSelectedItemPosition();
		Strings texts = App.getNetworkFactory();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_view_item);
		adapter.setDropDownViewResource(R.layout.spinner_drop_item);
		spinner.setAdapter(adapter);
		for (int s : keepAliveOptions) {
			// Labels are formatted from milliseconds; for example, 30 becomes 30000 before
			// formatting.
			adapter.add(texts.formatElapsed(s * 1000));
		}
		spinner.setSelection(index);
    }

    /**
     * A locked (local) setting shows its local value with a lock icon and is always disabled.
     * Otherwise the setting's value is loaded only when forced or when the box was disabled, so a
     * pending user edit survives a refresh. dependsOn, if given, must be checked for the box to be
     * enabled.
     */
    private void updateCheckBox(boolean force, CheckBox checkBox, SettingEntry<Boolean> setting, CheckBox dependsOn) {
    	if (this.settings == null) {
    		return;
    	}		     
    	boolean enabled = ((dependsOn == null) || dependsOn.isChecked()); 
    	if (enabled) {
    		enabled = !setting.isLocal();
    	}
    	boolean local = setting.isLocal();
    	if (local) {
    		checkBox.setChecked(setting.getLocalValue());
    	} else {
    		if (force || !checkBox.isEnabled()) {
    			checkBox.setChecked(setting.getValue());
    		}
    	}
		// A local setting shows a lock icon at the end of its text.
		checkBox.setCompoundDrawables(null, null, local ? LockedTextFormatter.getLockIcon(checkBox) : null, null);
    	checkBox.setEnabled(enabled);
    }
    
    private void updateSpinner(boolean force, Spinner spinner, TextView text, SettingEntry<Integer> setting) {
    	if (this.settings == null) {
    		return;
    	}
		// An unlocked spinner that is enabled and not forced keeps the user's choice. Otherwise it
		// selects the first option at or above the stored value; for example, a stored 60 selects
		// index 2, which is 80 s.
		boolean enabled = !setting.isLocal();
    	if (enabled && !force && spinner.isEnabled()) {
    		enabled = true;
    	} else {
    		int value = setting.getValue();
    		int preferredIndex = -1;
    		for (int ix = 0; ix < keepAliveOptions.length; ix++) {
    			if (keepAliveOptions[ix] >= value) {
    				preferredIndex = ix;
    				break;
    			}
    		}
    		spinner.setSelection(preferredIndex);
    	}
    	spinner.setEnabled(enabled);
    	
    	// A locked spinner also greys out its title and shows a lock icon on it.
    	text.setEnabled(enabled);
    	text.setCompoundDrawables(null, null, enabled ? null : LockedTextFormatter.getLockIcon(text), null);
    }
    
	@Override
	protected void onStartupComplete() {
		Strings texts = App.getNetworkFactory();
    	setTitle(texts.getString("options_advanced_settings"));
    	((TextView)findViewById(R.id.call_setup_title)).setText(texts.getString("call_setup_title"));
    	((TextView)findViewById(R.id.call_setup_desc)).setText(texts.getString("call_setup_desc"));
    	asyncSetupCheckBox.setText(texts.getString("call_setup_asynchronous"));
    	presetupCheckBox.setText(texts.getString("call_setup_presetup"));
    	((TextView)findViewById(R.id.advanced_networking_mobile_title)).setText(texts.getString("advanced_networking_title_mobile"));
    	mobileKeepAliveTitle.setText(texts.getString("advanced_keep_alive_title"));
    	mobileTcpOnlyCheckBox.setText(texts.getString("advanced_tcp_only"));
    	((TextView)findViewById(R.id.advanced_networking_wifi_title)).setText(texts.getString("advanced_networking_title_wifi"));
    	wifiKeepAliveTitle.setText(texts.getString("advanced_keep_alive_title"));
    	wifiTcpOnlyCheckBox.setText(texts.getString("advanced_tcp_only"));
		((TextView)findViewById(R.id.advanced_security_title)).setText(texts.getString("advanced_security_title"));
		tlsCheckBox.setText(texts.getString("advanced_tls"));
		((TextView)findViewById(R.id.advanced_privacy_title)).setText(texts.getString("advanced_privacy_title"));
		disableAnalyticsCheckBox.setText(texts.getString("advanced_analytics"));

    	// Populate spinners
    	populateSpinner(mobileKeepAliveSpinner);
    	populateSpinner(wifiKeepAliveSpinner);
	}

	@Override
	public void setData(Event e) {
		super.setData(e);
		switch (e.getCode()) {
			case 100:
				// presetup depends on the async box, so it is enabled only while async setup is
				// checked and presetup is not local.
				updateCheckBox(false, presetupCheckBox, App.getConfig().getPresetupEnabled(), asyncSetupCheckBox);
				updateCheckBox(false, asyncSetupCheckBox, App.getConfig().getAsynchronousEnabled(), null);
		    	updateCheckBox(false, mobileTcpOnlyCheckBox, App.getConfig().getUseOnlyTcp(), null);
		    	updateSpinner(false, mobileKeepAliveSpinner, mobileKeepAliveTitle, App.getConfig().getSnkaInterval());
		    	updateCheckBox(false, wifiTcpOnlyCheckBox, App.getConfig().getUseOnlyTcpWiFi(), null);
		       	updateSpinner(false, wifiKeepAliveSpinner, wifiKeepAliveTitle, App.getConfig().getSnkaIntervalWiFi());
		  		updateCheckBox(false, tlsCheckBox, App.getConfig().getEnableTls(), null);
				break;
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {	
    	super.onCreate(savedInstanceState);
    	// settings must be set before any update method runs, because those methods return early
    	// while it is null.
    	settings = App.getConfig();
    	try {
            setContentView(R.layout.activity_advanced_settings);
    	} catch (Throwable t) {
    		App.getCoreSettings().error("Can't start the advanced settings activity", t);
    		finish();
    		return;
    	}

		asyncSetupCheckBox = (CheckBox) findViewById(R.id.call_setup_asynchronous);
        presetupCheckBox = (CheckBox) findViewById(R.id.call_setup_presetup);
        mobileKeepAliveTitle = (TextView) findViewById(R.id.advanced_keep_alive_mobile_title);
        mobileKeepAliveSpinner = (Spinner) findViewById(R.id.advanced_keep_alive_mobile);
        mobileTcpOnlyCheckBox = (CheckBox) findViewById(R.id.advanced_tcp_only_mobile);
        wifiKeepAliveTitle = (TextView) findViewById(R.id.advanced_keep_alive_wifi_title);
        wifiKeepAliveSpinner = (Spinner) findViewById(R.id.advanced_keep_alive_wifi);
        wifiTcpOnlyCheckBox = (CheckBox) findViewById(R.id.advanced_tcp_only_wifi);
		tlsCheckBox = (CheckBox)findViewById(R.id.advanced_tls);
		disableAnalyticsCheckBox = (CheckBox)findViewById(R.id.advanced_disable_analytics);

		CheckBox disableAnalyticsCheckBox = this.disableAnalyticsCheckBox;

		if ((asyncSetupCheckBox == null) || (presetupCheckBox == null) || (mobileKeepAliveTitle == null)
    			|| (mobileKeepAliveSpinner == null) || (mobileTcpOnlyCheckBox == null) || (wifiKeepAliveTitle == null)
    			|| (wifiKeepAliveSpinner == null) || (wifiTcpOnlyCheckBox == null) || (tlsCheckBox == null)
					|| (disableAnalyticsCheckBox == null)) {
    		App.getCoreSettings().warning("Can't start the advanced settings activity (can't find a control)");
    		finish();
    		return;
    	}
    	
    	// Toggling async setup enables or disables the presetup box, unless presetup is locked as
    	// a local setting.
    	asyncSetupCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton box, boolean checked) {
				if (presetupCheckBox == null) {
					return;
				}
				if ((settings == null) || settings.getPresetupEnabled().isLocal()) {
					return;
				}
				presetupCheckBox.setEnabled(checked);
			}
		});
    	// Texts and spinner items are filled first, so the spinners have entries when
    	// updateSpinner selects a position.
    	onStartupComplete();
    	
    	// force set to true loads every stored value into its control, whatever state the control
    	// is in.
    	updateCheckBox(true, presetupCheckBox, App.getConfig().getPresetupEnabled(), asyncSetupCheckBox);
		updateCheckBox(true, asyncSetupCheckBox, App.getConfig().getAsynchronousEnabled(), null);
    	updateCheckBox(true, mobileTcpOnlyCheckBox, App.getConfig().getUseOnlyTcp(), null);
    	updateSpinner(true, mobileKeepAliveSpinner, mobileKeepAliveTitle, App.getConfig().getSnkaInterval());
    	updateCheckBox(true, wifiTcpOnlyCheckBox, App.getConfig().getUseOnlyTcpWiFi(), null);
       	updateSpinner(true, wifiKeepAliveSpinner, wifiKeepAliveTitle, App.getConfig().getSnkaIntervalWiFi());
  		updateCheckBox(true, tlsCheckBox, App.getConfig().getEnableTls(), null);
		updateCheckBox(true, disableAnalyticsCheckBox, App.getConfig().getDisableAnalytics(), null);
    }
       
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	finish();
            	return true;
            default:
            	return false;
        }
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	// Only a pause that finishes the activity saves anything; other pauses leave the settings
    	// as they are.
    	if (!isFinishing()) {
    		return;
    	}
    	
    	ClientCore client = App.getClient();
    	if (client == null) {
    		return;
    	}
    	ConfigStore settings = this.settings;
    	if (settings == null) {
    		return;
    	}
    	boolean changed = false;
    	
    	// The call-setup values are written back but do not count toward changed, so they alone
    	// never trigger applySettings.
    	SettingEntry<Boolean> setup1Setting = settings.getAsynchronousEnabled();
    	if (!setup1Setting.isLocal()) {
    		setup1Setting.setValue(asyncSetupCheckBox.isChecked());
    	}
    	SettingEntry<Boolean> setup2Setting = settings.getPresetupEnabled();
    	if (!setup2Setting.isLocal()) {
    		setup2Setting.setValue(presetupCheckBox.isChecked());
    	}
    	// If either call-setup option ends up off, the tunnels set up ahead of a send are cancelled.
    	if (!setup1Setting.getValue() || !setup2Setting.getValue()) {
			client.getTalkState().cancelRecipient(null);
		}
    	SettingEntry<Integer> mobileKeepAliveSetting = settings.getSnkaInterval();
    	if (!mobileKeepAliveSetting.isLocal()) {
    		// Used when no valid position is selected; a chosen position becomes milliseconds and
    		// is stored back in seconds. For example, index 3 gives 110000 ms, stored as 110.
    		int newValue = NetworkConfig.getDefaultMobileKeepAliveMs();
    		int ix = mobileKeepAliveSpinner.getSelectedItemPosition();
    		if ((ix >= 0) && (ix < keepAliveOptions.length)) {
    			newValue = keepAliveOptions[ix] * 1000;
    		}
    		// Here a change is counted when the chosen keep-alive differs from the stored
    		// value.
    		if ((newValue / 1000) != mobileKeepAliveSetting.getValue()) {
    			changed = true;
    		}
    		mobileKeepAliveSetting.setValue(newValue / 1000);
    	}
    	SettingEntry<Boolean> mobileTcpOnlySetting = settings.getUseOnlyTcp();
    	if (!mobileTcpOnlySetting.isLocal()) {
    		boolean value = mobileTcpOnlyCheckBox.isChecked();
    		if (value != mobileTcpOnlySetting.getValue()) {
    			changed = true;
    		}
    		mobileTcpOnlySetting.setValue(value);
    	}    	
    	SettingEntry<Integer> wifiKeepAliveSetting = settings.getSnkaIntervalWiFi();
    	if (!wifiKeepAliveSetting.isLocal()) {
    		int newValue = NetworkConfig.getDefaultWifiKeepAliveMs();
    		int ix = wifiKeepAliveSpinner.getSelectedItemPosition();
    		if ((ix >= 0) && (ix < keepAliveOptions.length)) {
    			newValue = keepAliveOptions[ix] * 1000;
    		}
    		if ((newValue / 1000) != wifiKeepAliveSetting.getValue()) {
    			changed = true;
    		}
       		wifiKeepAliveSetting.setValue(newValue/ 1000);
    	}
    	SettingEntry<Boolean> wifiTcpOnlySetting = settings.getUseOnlyTcpWiFi();
    	if (!wifiTcpOnlySetting.isLocal()) {
    		boolean value = wifiTcpOnlyCheckBox.isChecked();
    		if (value != wifiTcpOnlySetting.getValue()) {
    			changed = true;
    		}
    		wifiTcpOnlySetting.setValue(value);
    	}    	
    	SettingEntry<Boolean> tlsSetting = settings.getEnableTls();
    	if (!tlsSetting.isLocal()) {
    		boolean value = tlsCheckBox.isChecked();
    		// TLS is written only when it differs from the setting's value.
    		if (value != tlsSetting.getValue()) {
    			changed = true;
    			tlsSetting.setValue(value);
    		}
    	}
		// The analytics value is written whenever the activity finishes, with no local check, and
		// never counts as a change.
		settings.getDisableAnalytics().setValue(disableAnalyticsCheckBox.isChecked());
    	// The settings are applied only after a keep-alive, TCP-only or TLS value changed, and the
    	// call waits until the client is ready.
    	if (changed) {
    		client.runWhenReady(new Runnable() {
				@Override
				public void run() {
					ClientCore.applySettings(client);
				}
			});
    	}
    }

	@Override
	public void onResume() {
		super.onResume();
		Analytics.getInstance().trackScreen("/Settings/Network", null);
	}

}
