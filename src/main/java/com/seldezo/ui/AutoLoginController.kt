/*
 * Decides, after a device start or an explicit start intent, whether to sign the client in
 * automatically, and if so binds a ServiceConnector whose AutostartServiceListener completes the
 * login. handleIntent records which kind of start is pending and sets bootNotified. It then runs
 * tryAutoLogin at once, or registers this controller so refresh runs it once the application is
 * initialized. Each path that needs no login ends in finishBoot, which reports once through
 * TimerManager per notified start. The companion accessors let the listener read the pending flags
 * and cancel or finish the attempt.
 */
package com.seldezo.ui

import android.content.Context
import android.content.Intent
import app.events.Event
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.ImageUtils
import com.seldezo.platform.TimerManager

class AutoLoginController(private val context: Context) : ItemActions {
    private var loginRequest: ServiceConnector? = null
    private var pushStartPending = false
    private var widgetStartPending = false
    private var bootCompleted = false
    private var bootNotified = false

    /**
     * A start with no push or widget extra goes ahead only after a boot with autostart on. For
     * example, bootCompleted true with autostart off logs and finishes. Not booted at all finishes
     * quietly.
     */
    private fun tryAutoLogin() {
        if (!pushStartPending && !widgetStartPending) {
            if (!bootCompleted || !AppGlobals.getConfig().getAutostart().value) {
                if (bootCompleted && !AppGlobals.getConfig().getAutostart().value)
                    AppGlobals.getCoreSettings().logInfo("(BOOT) Auto-login is not enabled")
                finishBoot()
                return
            }
        }
        val client = SeldezoBaseApplication.getInstance().getClient()
        val enabled = client.isAutoLogin()
        val signedIn = client.isSignedIn()
        // The client must have auto-login enabled. An already signed-in client continues only for
        // a widget start, so a push start while signed in just finishes.
        if (!enabled || (signedIn && !widgetStartPending)) {
            finishBoot()
            return
        }

        if (bootCompleted) AppGlobals.getCoreSettings().logInfo("(BOOT) Auto-login is enabled")
        // Only one connection is kept at a time, so repeat calls while one is pending do nothing.
        if (loginRequest != null) return

        with(ServiceConnector()) {
            listener = AutostartServiceListener(this@AutoLoginController)
            // The request is stored before bind so that releaseLoginRequest and repeat calls can
            // see it.
            loginRequest = this
            bind(context)
        }
    }

    // Detaches the listener from the pending service connection and unbinds it.
    fun releaseLoginRequest() {
        val request = loginRequest
        request?.listener = null
        request?.unbind(context)
        loginRequest = null
    }

    /**
     * bootNotified is set in handleIntent and cleared here, so this reports at most once per
     * handled intent.
     */
    private fun finishBoot() {
        if (!bootNotified) return

        TimerManager.getInstance().setUserName("boot completed")
        bootNotified = false
    }

    /**
     * Runs the deferred attempt and then unregisters, so later notifications do not retry it.
     */
    override fun refresh() {
        tryAutoLogin()
        SeldezoBaseApplication.removeListener(this)
    }

    fun handleIntent(intent: Intent?) {
        if (intent == null) return

        val action = intent.action
        if (ImageUtils.isEmpty(action)) return

        if (SeldezoBaseApplication.getInstance() == null) return

        if (action == "com.seldezo.intent.start") {
            // Both flags are overwritten on each start intent, so an intent without an extra
            // clears an earlier pending start of that kind.
            pushStartPending = intent.hasExtra("com.seldezo.pushUsername")
            widgetStartPending = intent.hasExtra("com.seldezo.WIDGET_ID")
        }
        else {
            // Any other action returns without changing state.
            if (action != "android.intent.action.BOOT_COMPLETED" &&
                    action != "android.intent.action.QUICKBOOT_POWERON" &&
                    action != "com.htc.intent.action.QUICKBOOT_POWERON") {
                return
            }
            bootCompleted = true
            AppGlobals.getCoreSettings().logInfo("(BOOT) Device has started")
        }

        bootNotified = true
        TimerManager.getInstance().setStatus("boot completed")
        if (!SeldezoBaseApplication.getInstance().isInitialized()) SeldezoBaseApplication.addListener(this)
        else tryAutoLogin()
    }

    /**
     * Each ItemActions override below passes this controller to the matching ItemActionsHelper
     * call and keeps no state here.
     */
    override fun setText2(text: String?) {
        ItemActionsHelper.setItemText(this, text)
    }

    override fun setData(data: Event?) {
        ItemActionsHelper.setItemData(this, data)
    }

    override fun reset() {
        ItemActionsHelper.selectItem(this)
    }

    override fun onShown() {
        ItemActionsHelper.resetItem(this)
    }

    override fun close2() {
        ItemActionsHelper.clickItem(this)
    }

    override fun setActive2(value: Boolean) {
        ItemActionsHelper.setItemFlag(this, value)
    }

    /**
     * Accessors for the service listener that completes an auto-login.
     */
    companion object {
        @JvmStatic
        fun isBootCompleted(owner: AutoLoginController): Boolean = owner.bootCompleted

        @JvmStatic
        fun getContext(owner: AutoLoginController): Context = owner.context

        @JvmStatic
        fun isWidgetStart(owner: AutoLoginController): Boolean = owner.widgetStartPending

        @JvmStatic
        fun cancelLogin(owner: AutoLoginController) = owner.releaseLoginRequest()

        @JvmStatic
        fun finishBootFromLogin(owner: AutoLoginController) = owner.finishBoot()
    }
}
