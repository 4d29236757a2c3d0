/*
 * Reacts to the plug-in environment's link stream once start3 runs: a StateEvent either opens the
 * profile update screen or, if no prompt is due, may show the signed-in account's contact in the
 * roster. start3 stores the environment before subscribing, because shouldPromptUpdate reads it,
 * and then calls onComplete right after subscribing. stop disposes the subscription. The menu
 * hooks add no items and consume no selection.
 */
package com.seldezo.ui.profileupdate

import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import io.reactivex.rxjava3.kotlin.addTo
import app.events.StateEvent
import com.lanrinex.pocid.R
import com.seldezo.core.signin.SignInMethod
import com.seldezo.platform.RemoteConfig
import com.seldezo.plugins.PlugIn
import com.seldezo.plugins.PlugInActivityRequest
import com.seldezo.plugins.PlugInBackAction
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.plugins.PlugInMenuHandler
import io.reactivex.rxjava3.disposables.CompositeDisposable

class ProfileUpdatePlugIn : PlugIn, PlugInMenuHandler {
    /**
     * Null until start3 runs; shouldPromptUpdate's `== true` checks make a null environment mean
     * no prompt.
     */
    private var environment: PlugInEnvironment? = null
    private val disposables = CompositeDisposable()

    override fun start3(environment: PlugInEnvironment, onComplete: () -> Unit) {
        environment.logger.logInfo("(ProfileUpdatePlugIn) Starting")
        this.environment = environment
        environment.links
            .subscribe(1) {
                environment.logger.logInfo("(ProfileUpdatePlugIn) SIGN_IN_COMPLETED")
                // Events of any other type are logged and otherwise ignored.
                if (it is StateEvent) {
                    if (shouldPromptUpdate(it)) {
                        // NEW_TASK lets the launch proceed from a non-Activity context, and
                        // SINGLE_TOP reuses an instance already on top instead of stacking a
                        // second one.
                        val request = PlugInActivityRequest(
                            ProfileUpdateViewModel::class.java,
                            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                        request.layout = R.layout.activity_profile_update
                        request.backAction = PlugInBackAction.exit
                        environment.activityLauncher.startActivity2(request)
                    } else if (environment.isPremium && environment.isInForeground) {
                        val config = RemoteConfig.getInstance()
                        if (config.isNewUserNotificationEnabled()) {
                            val contact = it.account.username
                            environment.roster.show(contact)
                        }
                    }
                }
            }
            .addTo(disposables)
        onComplete()
    }

    override fun stop() {
        disposables.dispose()
    }

    override fun createIntent(): Intent? {
        return super.createIntent()
    }

    override fun onCreateMenu(menu: Menu) {}

    override fun onMenuItemSelected(item: MenuItem): Boolean {
        return false
    }

    // The profile update screen is shown only to users who signed in with a link or a QR code.
    private fun shouldPromptUpdate(event: StateEvent): Boolean {
        // The sign-in method is not enough: the remote flag must be on and the environment must
        // report muted and in foreground. A missing contact gives a null method and false.
        if (RemoteConfig.getInstance().isInviteCoworkersEnabled()) {
            if (environment?.isMuted == true && environment?.isInForeground == true) {
                val method = event.contact?.method
                return method == SignInMethod.LINK || method == SignInMethod.QR
            }
        }
        return false
    }
}
