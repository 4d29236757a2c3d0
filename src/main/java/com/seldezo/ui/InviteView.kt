/*
 * Shows an invite-coworkers button only when the client is online, the remote invite flag is on,
 * and either contacts exist or the login is a trial network whose config allows inviting.
 * Visibility is recomputed on attach, when the invite setting changes and on certain event bus
 * codes. Clicking posts Event(174) to the bus. Subscriptions taken on attach are released on
 * detach.
 */
package com.seldezo.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import app.events.Event
import settings.SettingObserver
import io.reactivex.rxjava3.kotlin.addTo
import com.lanrinex.pocid.R
import com.seldezo.platform.App
import com.seldezo.platform.RemoteConfig
import com.seldezo.ui.events.EventBus
import io.reactivex.rxjava3.disposables.CompositeDisposable

class InviteView : LinearLayout {

    private val disposables = CompositeDisposable()
    /**
     * Read once at construction; its observer is added on attach and reset on detach.
     */
    private val inviteEnabled = App.getConfig().getAllowUsersToInviteCoworkers()

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /** Refreshes the visibility of the given view. */
    private class RefreshRunnable(private val view: InviteView) : Runnable {
        override fun run() = view.updateVisibility()
    }

    private fun updateVisibility() {

        val client = App.getClient()
        val isOnline = client?.isOnline ?: false
        var result = false

        // Example: online with the flag on but no contacts and no trial network gives hidden; with
        // contacts present it is visible regardless of trial or config.
        if (isOnline && RemoteConfig.getInstance().isInviteCoworkersEnabled()) {
            val contacts = App.getClient()?.contacts
            val hasContacts = contacts?.empty() == false
            result = true

            if (!hasContacts) {
                val loginResponse = App.getLoginResponse()
                val trialNetwork = loginResponse?.trialNetwork == true

                if (!trialNetwork || !App.getConfig().getAllowUsersToInviteCoworkers().value) {
                    result = false
                }
            }
        }

        this.visibility = if (!result) View.GONE else View.VISIBLE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        this.visibility = View.GONE

        inviteEnabled.addObserver(object : SettingObserver {
            override fun onChanged() {
                // Posting queues the refresh on the view's message queue rather than running it
                // inside the observer callback.
                this@InviteView.post(RefreshRunnable(this@InviteView))
            }
        })

        EventBus.subscribeWithCodes(setOf(1, 22, 23, 7)) {
            updateVisibility()
        }.addTo(disposables)

        val inviteContact = findViewById<View>(R.id.invite_contact) as Button
        inviteContact.setOnClickListener(InviteContactClickListener)

        updateVisibility()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // clear() disposes the bus subscription but leaves the composite usable for the next
        // attach.
        disposables.clear()
        // Pairs with addObserver in onAttachedToWindow.
        inviteEnabled.reset()
    }

    private object InviteContactClickListener : OnClickListener {
        override fun onClick(v: View?) {
            EventBus.post(Event(174))
        }
    }
}
