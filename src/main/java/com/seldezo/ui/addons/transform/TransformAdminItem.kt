/*
 * Add-on entry that launches the admin setup activity and marks the launch as automatic when its
 * type is AutoLaunch. update() counts it as active when the user is signed in, the account is
 * active and completedTransformers is set. For AutoLaunch it also requires that
 * sawTransformersAdminTasks is not set. Listeners are notified only when the active state flips,
 * and the init block runs update() once so the state is correct from construction.
 */
package com.seldezo.ui.addons.transform

import android.content.Intent
import com.seldezo.ui.addons.AddOnBase
import com.seldezo.ui.addons.AddOnEnvironment
import com.seldezo.ui.addons.AddOnType

class TransformAdminItem(environment: AddOnEnvironment, override val type: AddOnType) : AddOnBase(environment) {
    override val isAvailable: Boolean
        get() = false

    override fun createIntent(): Intent {
        return Intent(environment.context, TransformAdminSetupActivity::class.java)
            .putExtra("com.example.pocid.extra.EXTRA_AUTOMATIC", type == AddOnType.AutoLaunch)
    }

    override val title: String get() {
        return environment.platformServices?.getString("transform_admin_get_started_info") ?: ""
    }

    override val subtitle: String get() {
        return environment.platformServices?.getString("transform_admin_get_started_title") ?: ""
    }

    override val buttonText: String get() {
        return "ic_devices"
    }

    override fun update() {
        // Because && short-circuits, config is dereferenced only when the user is signed in and
        // the account is active.
        var active = environment.isSignedIn &&
            (environment.account?.isActive == true) &&
            environment.config!!.getBoolean("completedTransformers", false)

        // The automatic launch is offered only until the admin tasks have been seen.
        if (type == AddOnType.AutoLaunch) {
            active = active && !environment.config!!.getBoolean("sawTransformersAdminTasks", false)
        }

        // Comparing with the current state first means repeated update() calls with no change
        // notify nobody.
        if (active != isActive) {
            setActiveState(active)
            synchronized(listeners) {
                for (listener in listeners) {
                    listener.onChanged()
                }
            }
        }
    }

    init {
        // Initialize the active state.
        update()
    }
}
