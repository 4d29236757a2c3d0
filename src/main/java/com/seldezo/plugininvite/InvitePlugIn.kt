/*
 * Wires an invite screen into the plug-in host. On start it subscribes to two streams from
 * environment.links and then calls onComplete. When either stream fires, it logs an
 * invite_coworkers_view analytics event and launches InviteViewModel with the invite layout. The
 * first subscription opens the page, marked as a first run, only for a StateEvent whose session is
 * ADD_ACCOUNT or NEW_ACCOUNT while the environment is recording and in the foreground. The second
 * opens it for any event with firstRun false. stop disposes both subscriptions together.
 */
package com.seldezo.plugininvite

import android.content.Intent
import android.os.Bundle
import com.lanrinex.pocid.R
import com.seldezo.core.AccountAction
import com.seldezo.plugins.PlugIn
import com.seldezo.plugins.PlugInActivityRequest
import com.seldezo.plugins.PlugInBackAction
import com.seldezo.plugins.PlugInEnvironment
import io.reactivex.rxjava3.disposables.CompositeDisposable
import com.seldezo.client.core.analytics.BaseAnalyticsEvent
import app.events.StateEvent

class InvitePlugIn : PlugIn {
    private var environment: PlugInEnvironment? = null
    private val disposables: CompositeDisposable = CompositeDisposable()

    override fun start3(environment: PlugInEnvironment, onComplete: () -> Unit) {
        this.environment = environment

        disposables.add(environment.links.subscribe(1) { event ->
            if (event is StateEvent &&
                environment.isRecording &&
                environment.isInForeground &&
                (event.session == AccountAction.ADD_ACCOUNT || event.session == AccountAction.NEW_ACCOUNT)) {
                    openInvitePage(environment, true)
                }
        })

        disposables.add(environment.links.subscribe(174) { openInvitePage(environment, false) })

        onComplete()
    }

    private fun openInvitePage(environment: PlugInEnvironment, firstRun: Boolean) {
        val event = BaseAnalyticsEvent("invite_coworkers_view")
        // The same event fields are filled on both paths; admin is "1" only when isRecording is
        // true.
        event.putProperty("network", environment.version)
        event.putProperty("admin", if (environment.isRecording ?: false) "1" else "0")
        environment.httpClient.logEvent(event)

        val args = Bundle()
        // InviteViewModel's init reads this flag to choose invite_prompt_first_run over
        // invite_prompt; a missing flag counts as false.
        args.putBoolean("admin_first_run", firstRun)
        val request = PlugInActivityRequest(
            InviteViewModel::class.java,
            0,
            Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        request.layout = R.layout.activity_invite
        request.backAction = PlugInBackAction.goBack
        request.bundle = args
        // The launched view model receives this bundle as its args.
        environment.activityLauncher.startActivity2(request)
    }

    override fun stop() {
        disposables.dispose()
    }
}
