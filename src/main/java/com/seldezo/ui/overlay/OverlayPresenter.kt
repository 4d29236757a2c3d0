/*
 * Shows the overlay tip and permission dialogs, starts the overlay service and reports whether
 * overlays may be shown. show() drops null, listen-only and non-playable contacts; it shows the
 * permission dialog through hide() when isActive is false, otherwise a one-time tip, then posts an
 * OverlayIdEvent for the contact. isActive reads appContext, which only unregister() sets, so the
 * permission check only takes effect after unregister() has launched OverlayService. The tip's
 * shown flag is kept in environment.client under "key_overlay_tip_shown".
 */
package com.seldezo.ui.overlay

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.events.Event
import app.roster.ChannelWithSettings
import app.roster.Contact
import com.seldezo.platform.RemoteConfig
import com.seldezo.ui.Clickify
import com.seldezo.ui.events.EventBus
import com.seldezo.ui.shifts.ShiftManagerImpl

/**
 * Strings come from environment.audioState, the tip flag from environment.client, and the enable
 * setting from environment.settings.
 */
open class OverlayPresenter(
    private val environment: OverlayEnvironment,
) : OverlayController {

    /**
     * Null until unregister() runs. While null, isActive returns true, so show() never reaches the
     * permission dialog.
     */
    private var appContext: Context? = null

    @SuppressLint("InlinedApi")
    override fun show(activity: Activity?, contact: Contact?) {
        environment.radioState.log("(XOLO) createOverlay")
        if (activity == null || contact == null) {
            return
        }
        // && binds tighter than ||, so this matches isEnabledFor: listen-only ChannelWithSettings contacts and
        // contacts that cannot show an overlay are skipped.
        if (contact is ChannelWithSettings && contact.isListenOnly() || !contact.isPlayable) {
            return
        }

        // If we don't have permission, show a dialog.
        if (!isActive) {
            // hide() builds and shows the permission dialog. show() then returns without posting
            // the overlay event, so the overlay is not requested until permission is granted.
            hide(activity)
            return
        }

        // First time here?
        if (environment.client?.getBoolean("key_overlay_tip_shown", false) != true) {
            val title = environment.audioState.getString("overlay_tips_title")
            val explain = environment.audioState.getString("overlay_tips_explain")
            val ok = environment.audioState.getString("overlay_tips_ok")
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(title)
            builder.setMessage(explain)
            builder.setPositiveButton(ok, NoOpClickListener)
            val dlg = builder.create()
            dlg?.show()
            environment.client?.putBoolean("key_overlay_tip_shown", true)
        }
        // A contact with a null id posts an event carrying an empty string.
        EventBus.post(OverlayIdEvent(contact.id.orEmpty()))
    }

    @SuppressLint("InlinedApi")
    override fun hide(activity: Activity) {
        // Build the localized strings.
        val title = environment.audioState.getString("overlay_permission_title")
        val learnMore = environment.audioState.getString("overlay_permission_learn_more")
        val explain = environment.audioState.getString("overlay_permission_explain")
        val settings = environment.audioState.getString("overlay_permission_settings")
        val notNow = environment.audioState.getString("overlay_permission_not_now")
        val url = environment.audioState.getString("overlay_permission_url")
        // The explanation, the "%link%" marker, the learn-more text and a handler for url are
        // passed to Clickify to build the dialog message.
        val message = Clickify.clickifyText(
            explain,
            "%link%",
            learnMore,
            Clickify.UrlClickHandler(url)
        )

        // Create the dialog.
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        builder.setMessage(message)
        // A null listener means "not now" only closes the dialog.
        builder.setNegativeButton(notNow, null)
        builder.setPositiveButton(
            settings,
            object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    // Opens the system screen that grants the draw-over-other-apps permission,
                    // pointed at this app's package by the package: URI.
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.data = Uri.parse("package:" + activity.packageName)
                    activity.startActivity(intent)
                }
            }
        )

        // Create the dialog.
        val dlg = builder.create()
        // The message TextView is looked up in onShow because the dialog's views exist only once
        // it is shown.
        dlg.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(di: DialogInterface) {
                val tv = dlg.window?.findViewById<TextView?>(android.R.id.message)
                if (tv != null) Clickify.applyLinkStyle(tv)
            }
        })
        dlg.show()
    }

    @SuppressLint("InlinedApi")
    override fun register(context: Context?) {
        // Show the overlay tips dialog.
        if (context == null) {
            return
        }
        // Shows the same tip dialog as show(), but on every call. The key_overlay_tip_shown flag
        // is neither read nor written.
        val title = environment.audioState.getString("overlay_tips_title")
        val explain = environment.audioState.getString("overlay_tips_explain")
        val ok = environment.audioState.getString("overlay_tips_ok")
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(explain)
        builder.setPositiveButton(ok, NoOpClickListener)
        val dlg = builder.create()
        dlg?.show()
    }

    override fun unregister(context: Context) {
        // Launch the overlay service.
        appContext = context
        val intent = Intent(context, OverlayService::class.java)
        context.startService(intent)
    }

    override fun onActivityResumed(activity: Activity?) {
        // Post event 172 while the overlay service is running.
        if (OverlayService.isRunning) {
            // When the service is not running, nothing is posted.
            EventBus.post(Event(172))
        }
    }

    /** After a theme change the shown overlays take the new style. */
    override fun refresh() {
        OverlayService.refreshStyles()
    }

    /**
     * Applies the same contact checks as show()'s early returns. It does not check isActive or
     * isEnabled.
     */
    override fun isEnabledFor(contact: Contact?): Boolean {
        if (contact == null) {
            return false
        }
        if (contact is ChannelWithSettings && contact.isListenOnly()) {
            return false
        }
        if (!contact.isPlayable) {
            return false
        }
        return true
    }

    override val isActive: Boolean
        @SuppressLint("ObsoleteSdkInt")
        get() {
        // Only check on Marshmallow onward.
        val context = appContext
        // Below API 23 the overlay permission has no runtime grant, so it is reported as held.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        return Settings.canDrawOverlays(context)
    }

    override val isEnabled: Boolean
        get() {
        // When ShiftManagerImpl.enabledFlag is true, overlays report disabled whatever the
        // settings or remote config say.
        if (!ShiftManagerImpl.enabledFlag.value) {
            // Use the environment setting when connected, the remote config otherwise.
            return if (environment.isConnected) {
                environment.settings.getEnableOverlays().value
            } else {
                RemoteConfig.getInstance().isOverlaysEnabled()
            }
        }
        return false
    }

    /**
     * Used for OK buttons that only need to close the dialog, which AlertDialog does itself on a
     * button click.
     */
    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // No action needed.
        }
    }
}
