package com.seldezo.sdk;

import android.os.Bundle;

import com.lanrinex.pocid.R;
import com.seldezo.core.Permissions;
import com.seldezo.platform.App;
import com.seldezo.platform.AppGlobals;
import com.seldezo.ui.BaseDialog;
import com.seldezo.ui.DialogCallback;
import com.seldezo.ui.ListViews;
import com.seldezo.ui.SeldezoActivityBase;

import app.text2.Strings;

public class PermissionsActivity extends SeldezoActivityBase implements DialogCallback
{
	private boolean permissionCheckPending;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setLightTheme(App.getConfig().getLightTheme().getValue());
		setTheme(isLightTheme() ? R.style.Invisible_White : R.style.Invisible_Black);
		super.onCreate(savedInstanceState);
		permissionCheckPending = true;
	}

	@Override
	public void refresh()
	{
		super.refresh();
		checkPermissions();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		checkPermissions();
	}

	@Override
	protected void showMicPermissionError()
	{
		dismissDialogs();
		Strings strings = App.getStrings();
		String title = strings.getString("mic_permission_error");
		String message = strings.getString("mic_permission_error_info");
		BaseDialog dialog = new BaseDialog(true, true, true, this);
		dialog.setMessage(message);
		onDialogCreated(dialog.createDialogWithView(this, title, null, false));
		dialog.setPositiveButton(strings.getString("mic_permission_error_app_manager"), new SettingsDialogListener(this, dialog));
		dialog.setNegativeButton(strings.getString("button_close"), new DialogDismissListener(this, dialog));
		dialog.showDialog();
		ListViews.tagDialogView(dialog.getDialog(), true);
	}

	@Override
	public void onCallback()
	{
		finish();
	}

	private void checkPermissions() {
		if (!hasDialog() || !permissionCheckPending || !AppGlobals.isRunning())
			return;

		permissionCheckPending = false;

		boolean microphoneDialog = getIntent().getBooleanExtra("PERMISSION_DIALOG", false);
		if (getIntent().getBooleanExtra("REQUEST_VITAL_PERMISSIONS", false)) {
			if ((!Permissions.hasRecordAudioPermission() || !Permissions.hasStoragePermission() || !Permissions.hasPhoneStatePermission() ||
					!Permissions.hasFineLocationPermission() || !Permissions.hasBackgroundLocationPermission()) &&
					requestUserAuthentication(false, Permissions.PERMISSION_RECORD_AUDIO | Permissions.PERMISSION_WRITE_STORAGE |
							Permissions.PERMISSION_READ_PHONE_STATE | Permissions.PERMISSION_ACCESS_FINE_LOCATION |
							Permissions.PERMISSION_ACCESS_BACKGROUND_LOCATION, new PermissionResultFinisher(this))) {
				return;
			}
		} else if (getIntent().getBooleanExtra("PERMISSION_LOCATION", false)) {
			if ((!Permissions.hasFineLocationPermission() || !Permissions.hasBackgroundLocationPermission()) &&
					requestUserAuthentication(false, Permissions.PERMISSION_ACCESS_FINE_LOCATION |
							Permissions.PERMISSION_ACCESS_BACKGROUND_LOCATION, new PermissionDenialFinisher(this))) {
				return;
			}
		} else if (getIntent().getBooleanExtra("PERMISSION_MICROPHONE", false)) {
			if (!Permissions.hasRecordAudioPermission()) {
				if (microphoneDialog) {
					showMicPermissionError();
					return;
				} else if (requestUserAuthentication(false, Permissions.PERMISSION_RECORD_AUDIO, new PermissionRequestFinisher(this))) {
					return;
				}
			}
		}

		finish();
	}
}
