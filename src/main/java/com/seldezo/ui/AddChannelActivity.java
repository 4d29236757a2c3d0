/*
 * Presents three ways to add a channel: find an existing one, create a new one, or scan a QR code.
 * onCreate binds the three buttons, wires their click handlers and then fills in their labels
 * through onStartupComplete. Each click handler first checks that the user is signed in, then
 * starts a child activity for a result. When a child returns result code 14, 22 or 12, that code
 * is passed back to this activity's caller and the activity closes. The scan path asks for camera
 * permission when it is missing, and onPermissionResult starts the scanner once permission is
 * granted.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.Analytics;
import com.seldezo.core.Permissions;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.platform.App;

import app.text2.Strings;

@SuppressLint("Registered")
public class AddChannelActivity extends SeldezoActivity {
    private Button findButton;
    private Button createButton;
    private Button scanButton;

    /**
     * Shows a toast and returns false when the client is not signed in; all three click handlers
     * and the permission callback stop here before starting any child activity.
     */
    private boolean checkSignedIn() {
        if (!SeldezoClientHelper.getClient().isSignedIn()) {
            showToast(App.getStrings().getString("error_not_signed_in"));
            return false;
        }

        return true;
    }

    @Override
    protected void onStartupComplete() {
        Strings strings = App.getStrings();
        setTitle(strings.getString("add_channel_title"));
        // The secondary text color follows the current theme, and each label is a title and a
        // description joined by a newline and styled with that color.
        int textColor = ContextCompat.getColor(this, isLightTheme() ? com.lanrinex.pocid.R.color.text_secondary_light : com.lanrinex.pocid.R.color.text_secondary_dark);
        findButton.setText(ListViews.buildStyledText(strings.getString("find_channel_title"), strings.getString("add_channel_find"), "\n", 1, textColor));
        createButton.setText(ListViews.buildStyledText(strings.getString("create_channel_title"), strings.getString("add_channel_create"), "\n", 1, textColor));
        scanButton.setText(ListViews.buildStyledText(strings.getString("scan_channel_title"), strings.getString("add_channel_scan"), "\n", 1, textColor));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes 14, 22 and 12 close this activity and hand the same code to its caller, but
        // only 14 also forwards the data Intent. Any other code is offered to handleQrResult first
        // and reaches the base class only if that returns false.
        switch (resultCode) {
            case 14:
                setResult(resultCode, data);
                finish();
                return;
            case 22:
                setResult(resultCode);
                finish();
                return;
            case 12:
                setResult(resultCode);
                finish();
                return;
        }

        if (handleQrResult(resultCode, data)) {
            return;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failed inflate or a missing button is logged and closes the activity instead of
        // crashing it; the explicit NullPointerException sends null lookups down the same path.
        // Listeners are set after this block, so they are attached only when all three buttons
        // exist.
        try {
            setContentView(R.layout.activity_add_channel);
            findButton = (Button) findViewById(R.id.add_channel_find);
            createButton = (Button) findViewById(R.id.add_channel_create);
            scanButton = (Button) findViewById(R.id.add_channel_scan);
            if ((findButton == null) || (createButton == null) || (scanButton == null)) {
                throw new NullPointerException("layout is broken");
            }
        }
        catch (Throwable e) {
            App.getLogger().error("Can't start add channel activity", e);
            finish();
            return;
        }

        findButton.setOnClickListener(this::onFindClick);
        IconHelper.setTextIcon(findButton, "ic_search");
        createButton.setOnClickListener(this::onCreateClick);
        IconHelper.setTextIcon(createButton, "ic_create_channel");
        scanButton.setOnClickListener(this::onScanClick);
        IconHelper.setTextIcon(scanButton, "ic_qrcode");
        ListViews.setViewWidth(findViewById(R.id.add_channel_buttons), SeldezoActivity.getProfilePictureSize());
        // Labels are set only after the buttons are bound, and any saved dialog is restored last.
        onStartupComplete();
        restoreDialog(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        findButton = null;
        createButton = null;
        scanButton = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.getInstance().trackScreen("/AddChannel", null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveDialog(outState);
    }

    // Handlers.
    
    public void onFindClick(View v) {
        if (!checkSignedIn()) {
            return;
        }
        startActivityForResult(new Intent(this, FindChannelActivity.class), 21);
    }
    
    public void onCreateClick(View v) {
        if (!checkSignedIn()) {
            return;
        }
        Intent profile = new Intent(this, ProfileActivity.class);
        profile.putExtra("type", ProfileActivity.ProfileType.CREATE_CHANNEL.toString());
        profile.putExtra("ga_path", "/CreateChannel");
        startActivityForResult(profile, 31);
    }
    
    public void onScanClick(View v) {
        if (!checkSignedIn()) {
            return;
        }

        // With camera permission the QR scanner starts at once with request code 13; otherwise the
        // permission flow runs and onPermissionResult continues the scan.
        if (Permissions.hasCameraPermission()) {
            startActivityForResult(QRCodeCaptureActivity.createIntent(this, QRCodeCaptureActivity.CaptureMode.ANY, "add_channel"), 13);
        } else {
            requestUserAuthentication(false, 1, this::onPermissionResult);
        }
    }

    /**
     * Called from requestUserAuthentication().
     */
    public void onPermissionResult(int permissionType, int result) {
        // The permission is checked again because the request may have been refused. The scanner
        // starts only when hasDialog() holds and the user is still signed in; a missing permission
        // shows a toast, under the same hasDialog() condition.
        if (Permissions.hasCameraPermission()) {
            if (hasDialog() && checkSignedIn()) {
                startActivityForResult(QRCodeCaptureActivity.createIntent(this, QRCodeCaptureActivity.CaptureMode.ANY, "add_channel"), 13);
            }
        } else if (hasDialog()) {
            showToast(App.getStrings().getString("toast_qrcode_permission_error"));
        }
    }
}
