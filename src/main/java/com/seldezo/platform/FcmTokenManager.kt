/*
 * Exposes the Firebase push token as a Session. Three config settings share one observer, which
 * debounces changes through a main-looper HandlerTimer; ObserverNotifier then calls each
 * registered ChangeObserver. getStatus and disconnect both request the current token, and
 * TokenRefreshListener stores it when it has changed.
 */
package com.seldezo.platform

import android.content.Context
import app.session.ChangeObserver
import app.session.CrashReporter
import app.core.session.Session
import settings.SettingObserver
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.seldezo.client.core.ConfigStore

class FcmTokenManager(
    private val config: ConfigStore,
    context: Context,
) : Session {

    private val pushEnabledSetting = config.getEnablePush()
    private val backgroundPushSetting = config.getStartOnAudioPush()
    internal val fcmTokenSetting = config.getFcmToken()

    private val notifier = ObserverNotifier(this)
    private val handlerTimer = HandlerTimer(notifier, context.mainLooper)

    init {
        val observer: SettingObserver = object : SettingObserver {
            override fun onChanged() {
                // Each change cancels a pending message 1 and reschedules it 1000 ms out, so three
                // changes 300 ms apart yield one notification about 1000 ms after the last.
                handlerTimer.removeMessages(1)
                handlerTimer.sendEmptyMessageDelayed(1, 1000L)
            }
        }

        pushEnabledSetting.addObserver(observer)
        backgroundPushSetting.addObserver(observer)
        fcmTokenSetting.addObserver(observer)
    }

    override fun isConnected(): Boolean {
        // Connected when either push setting is on; with both off, password and status return
        // null.
        return pushEnabledSetting.value || backgroundPushSetting.value
    }

    internal val observers = mutableListOf<ChangeObserver>()

    override fun addObserver(observer: ChangeObserver) {
        synchronized(observers) {
            // Duplicates are skipped, so an observer is notified once per change.
            if (!observers.contains(observer)) {
                observers.add(observer)
            }
        }
    }

    override fun removeObserver(observer: ChangeObserver) {
        synchronized(observers) { observers.remove(observer) }
    }

    override fun connect() {
        // connect only drops every registered observer; it opens nothing.
        synchronized(observers) { observers.clear() }
    }

    override fun disconnect() {
        App.getCoreSettings().logWarning("(PUSH) Token was reported as invalid")
        CrashReporter.log2("bad fcm token")
        fcmTokenSetting.refresh()
        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(object : OnCompleteListener<Void> {
            override fun onComplete(task: Task<Void>) {
                App.getCoreSettings().logWarning("(PUSH) Removed the token, requesting a new one")
                FirebaseMessaging.getInstance().token.addOnCompleteListener(TokenRefreshListener(this@FcmTokenManager))
            }
        })
    }

    override fun getServerName(): String {
        return "fcm_token"
    }

    override fun getUsername(): String {
        return "fcm_project"
    }

    override fun getPassword(): String? {
        if (!isConnected()) return null
        return FirebaseApp.getInstance().getOptions().gcmSenderId
    }

    override fun getStatus(): String? {
        if (!isConnected()) return null
        // The token lookup is asynchronous, so this returns the value saved earlier, and a changed
        // token shows up only on a later call.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(TokenRefreshListener(this))
        return fcmTokenSetting.serverValue
    }
}
