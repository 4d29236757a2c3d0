/*
 * Invisible activity that takes a pending file-pick callback, asks the system for a content
 * picker, and returns the chosen URI to that callback. The callback is also kept in
 * SharedValueHolder, so a recreated instance finds it again, and finish clears it. pendingLaunch
 * makes the picker launch once per fresh callback; later focus changes only decide whether to
 * close. One matching app is started directly, several are offered in a chooser dialog, and none
 * ends in onFailed.
 */
package com.seldezo.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import com.lanrinex.pocid.R
import com.seldezo.client.core.logError
import com.seldezo.client.core.logWarning
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.ImageUtils

open class FilePickActivity : SeldezoActivityBase() {

    private var pickRequest: ListViews.FilePickCallback? = null
    @JvmField internal var chooserDialog: MenuDialog? = null
    /**
     * Set only when onCreate receives a fresh callback; launchPicker clears it before doing
     * anything else.
     */
    private var pendingLaunch = false

    @SuppressLint("SetJavaScriptEnabled", "InlinedApi")
    public override fun onCreate(bundle: Bundle?) {
        setLightTheme(AppGlobals.getConfig().getLightTheme().value)
        setTheme(if (isLightTheme()) R.style.Invisible_White else R.style.Invisible_Black)
        super.onCreate(bundle)
        window.setBackgroundDrawable(null)
        window.decorView.setBackgroundDrawable(null)
        setShowOverLockScreen(true, false, false, true)

        // A fresh callback comes from ListViews; when there is none, as after recreation, the
        // stored one is reused without launching again, and with neither the activity closes.
        var pickRequest = ListViews.popFilePickCallback()
        this.pickRequest = pickRequest
        if (pickRequest == null) {
            pickRequest = SharedValueHolder.sharedValue
            this.pickRequest = pickRequest
            if (pickRequest == null) {
                finish()
            }
        } else {
            SharedValueHolder.sharedValue = pickRequest
            pendingLaunch = true
            launchPicker()
        }
    }

    private fun launchPicker() {
        if (pendingLaunch) {
            pendingLaunch = false
            val pickRequest = pickRequest ?: return

            val intent = Intent()
            val type = pickRequest.getType()
            // An empty type widens the request to every MIME type.
            intent.type = if (ImageUtils.isEmpty(type)) "*/*" else type
            intent.action = Intent.ACTION_GET_CONTENT

            val resolveInfoList = SeldezoBaseApplication.getInstance().packageManager.queryIntentActivities(intent, 0)
            if (resolveInfoList != null && resolveInfoList.size > 0) {
                // A single handler is started explicitly by class name with request code 36; if
                // that throws, control falls through to finish and onFailed.
                if (resolveInfoList.size == 1) {
                    val activityInfo = resolveInfoList[0].activityInfo
                    if (activityInfo == null || ImageUtils.isEmpty(activityInfo.packageName)) {
                        logWarning("(BROWSE) Failed to open the only file chooser (missing package name)")
                    } else {
                        val copyIntent = Intent(intent)
                        try {
                            copyIntent.setClassName(activityInfo.packageName, activityInfo.name)
                            startActivityForResult(copyIntent, 36)
                            return
                        } catch (e: Throwable) {
                            logWarning("(BROWSE) Failed to open the only file chooser (" + activityInfo.packageName + ")")
                        }
                    }
                } else {
                    // Several handlers are offered in a chooser dialog; the activity stays open
                    // while it shows.
                    chooserDialog = FileChooserAdapter(this, true, true, resolveInfoList, intent)
                    val dialog = chooserDialog?.createMenuDialog(this, null, R.layout.menu_check)
                    if (dialog != null) {
                        dialog.show()
                        return
                    }
                }
            }
            // Reached when no handler exists, the single one could not start, or no dialog was
            // built; the callback hears of the failure after finish is requested.
            finish()
            pickRequest.onFailed()
        } else {
            // On later focus gains an open chooser keeps the activity alive; otherwise it closes
            // when hasDialog reports a dialog.
            if (chooserDialog?.isShowing == true) return
            if (hasDialog()) {
                finish()
            }
        }
    }

    public override fun onDestroy() {
        super.onDestroy()
        pickRequest = null
    }

    override fun shouldRegisterVolumeControl(): Boolean = true

    override fun finish() {
        SharedValueHolder.sharedValue = null
        // Started in a new task on API 19 and up, the real finish waits 1000 ms, while the shared
        // callback is cleared at once.
        if (intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0 && Build.VERSION.SDK_INT >= 19) {
            SeldezoBaseApplication.getInstance().runDelayed({ super.finish() }, 1000)
        } else {
            super.finish()
        }
    }

    /**
     * Only an OK result with a URI reaches the callback; a failed permission grant is logged but
     * the URI is still delivered. Any other result closes the activity without calling onFailed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            if (pickRequest != null && data != null) {
                val uri = data.data
                if (uri != null) {
                    try {
                        this.grantUriPermission(this.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    } catch (e: Throwable) {
                        logError("Failed to obtain a uri permission for $uri", e)
                    }
                    pickRequest?.onFileSelected(uri)
                }
            }
        }
        finish()
        super.onActivityResult(requestCode, resultCode, data)
    }

    public override fun onPause() {
        super.onPause()
        // Disables the transition animation so the invisible activity leaves no visible flash.
        overridePendingTransition(0, 0)
    }

    public override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            launchPicker()
        }
    }

    /**
     * Back is swallowed, so the activity closes only through a result or the chooser.
     */
    public override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean =
        if (keyCode == KeyEvent.KEYCODE_BACK) true else super.onKeyDown(keyCode, event)
}
