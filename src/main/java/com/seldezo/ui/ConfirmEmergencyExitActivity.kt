/*
 * Shows a confirmation dialog, over the lock screen, asking whether to leave emergency mode, then
 * closes. onCreate checks the client, reads the contact, subchannel, channel user and history flag
 * from the intent extras, and wires the two buttons before showing the dialog through
 * EmergencyExitDismissHandler. Exit passes those values to statusStore.endEmergency; cancel only
 * calls reportExit with the same exit method. The app is marked active on create and inactive on
 * stop, where open dialogs are also dismissed.
 */
package com.seldezo.ui

import app.analytics.trackScreen
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import app.events.Event
import app.roster.ChannelUser
import app.roster.Contact
import com.lanrinex.pocid.R
import com.seldezo.client.core.emergency.DismissReason
import com.seldezo.client.core.getAnalytics
import com.seldezo.platform.AppGlobals
import org.json.JSONObject

class ConfirmEmergencyExitActivity : SeldezoActivityBase(), DialogCallback {

    private var dialogView: View? = null
    private var exitButton: Button? = null
    private var cancelButton: Button? = null
    private var contact: Contact? = null
    private var subchannel: String? = null
    private var channelUser: ChannelUser? = null
    private var history = false

    /**
     * Read from the "exitMethod" extra on every access; valueOf throws when the name matches no
     * DismissReason constant.
     */
    private val exitMethod: DismissReason
        get() = DismissReason.valueOf(intent?.extras?.getString("exitMethod") ?: "")

    override fun onCallback() {
        finish()
    }

    /**
     * Both buttons must already be found, as onCreate does before calling this; currentDialog2 is
     * still null on that first call, so the title reaches the dialog through createDialogWithView
     * instead.
     */
    override fun onStartupComplete() {
        val localizer = AppGlobals.getLocalizer()
        exitButton?.text = localizer.getString("emergency_mode_exit")
        cancelButton?.text = localizer.getString("button_cancel")
        currentDialog2?.setTitle(AppGlobals.getLocalizer().getString("emergency_mode_exit_subtitle"))
    }

    public override fun setData(event: Event) {
        super.setData(event)
        // On type 72 events the dialog is closed once the client is no longer signed in.
        when (event.getType2()) {
            72 -> {
                SeldezoBaseApplication.getInstance().getClient().let {
                    if (!it.isSignedIn()) {
                        onDialogDismissed()
                    }
                }
            }
        }
    }

    @SuppressLint("InflateParams")
    @TargetApi(Build.VERSION_CODES.O_MR1)
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be chosen before super.onCreate, or the base activity would inflate
        // with the default style.
        setLightTheme(AppGlobals.getConfig().getLightTheme().value)
        setTheme(if (isLightTheme()) R.style.Invisible_White else R.style.Invisible_Black)
        super.onCreate(savedInstanceState)
        val client = SeldezoBaseApplication.getInstance().getClient()
        // Without a signed-in client and an active status store there is no emergency to leave, so
        // the activity closes at once.
        if (!client.isSignedIn() || !client.statusStore.isActive()) {
            finish()
            return
        }

        // Paired with markInactive in onStop.
        SeldezoBaseApplication.getInstance().markActive()
        setShowOverLockScreen(true, true, true, true)

        // Fields fill in order, so a failure part way keeps the earlier ones: malformed
        // channelUser JSON still leaves contact and subchannel set, with channelUser null and
        // history false.
        try {
            contact = (if (intent?.hasExtra("contactId") == true) client.contacts.getContact(intent?.getStringExtra("contactId")) else null)
            subchannel = (if (intent?.hasExtra("subchannel") == true) intent?.getStringExtra("subchannel") else null)
            // extra is null only when the key is absent.
            val extra = (if (intent?.hasExtra("channelUser") == true) intent?.getStringExtra("channelUser") ?: "" else null)
            channelUser = (if (extra == null) null else JSONObject(extra))?.let { ChannelUser.Factory.fromJson(it) }
            history = intent?.getBooleanExtra("history", false) ?: false
        } catch (ignored: Throwable) {
        }

        dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_emergency_exit, null)

        exitButton = dialogView?.findViewById(R.id.exitButton)
        cancelButton = dialogView?.findViewById(R.id.cancelButton)

        exitButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                AppGlobals.getClient()?.statusStore?.endEmergency(exitMethod, contact, subchannel, channelUser, history)
                onDialogDismissed()
            }
        })

        cancelButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                AppGlobals.getClient()?.statusStore?.reportExit(exitMethod)
                onDialogDismissed()
            }
        })

        onStartupComplete()

        // Skips creation when already finishing or when a dialog already exists; onDialogDismissed
        // clears any earlier message before the new dialog is built.
        if (isFinishing || currentDialog2 != null) return
        onDialogDismissed()
        val dismissHandler = EmergencyExitDismissHandler(this)
        currentDialog2 = dismissHandler.createDialogWithView(this, AppGlobals.getLocalizer().getString("emergency_mode_exit_subtitle"), dialogView, false)
        dismissHandler.setSecure()
        currentDialog2?.show()
        // If the handler could not build a dialog, nothing would be shown, so the invisible
        // activity closes.
        if (currentDialog2 == null) {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return false
    }

    public override fun onResume() {
        super.onResume()
        getAnalytics().trackScreen("/ConfirmEmergencyExit")
    }

    public override fun onStop() {
        super.onStop()
        SeldezoBaseApplication.getInstance().markInactive()
        dismissDialogs()
    }
}
