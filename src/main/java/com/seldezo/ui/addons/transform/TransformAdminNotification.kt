/*
 * Keeps a persistent notification active while a signed-in user who completed the transformers
 * flow has no recorded admin sign-in. It records that sign-in from type-7 status events.
 */
package com.seldezo.ui.addons.transform

import android.content.Intent
import com.seldezo.client.core.packet.StatusFilter
import com.seldezo.ui.ItemActionsHelper
import com.seldezo.ui.addons.AddOnBase
import com.seldezo.ui.addons.AddOnEnvironment
import com.seldezo.ui.addons.AddOnType
import app.events.Event

/**
 * Persistent notification prompting the admin to sign in; tapping it opens the admin setup screen.
 */
internal class TransformAdminNotification(envirionment: AddOnEnvironment, private val storage: TransformSettings): AddOnBase(envirionment) {
    override val type: AddOnType
        get() = notificationType

    override fun createIntent(): Intent {
        return intent
    }

    override val buttonText: String
        get() = buttonLabel

    override val title: String
        get() = iconName

    override val subtitle: String
        get() = environment.platformServices?.getString("transform_admin_sign_in_prompt") ?: ""

    /**
     * Reports unavailable whatever active state update sets.
     */
    override val isAvailable: Boolean
        get() = false

    override fun update() {
        // config!! throws if the environment has no config; the notification switches off once the
        // stored admin sign-in flag is true.
        setActiveState(environment.isSignedIn && environment.config!!.getBoolean("completedTransformers", false) && !storage.isAdminSignIn())
    }

    override fun setData(event: Event) {
        ItemActionsHelper.setItemData(this, event)
        when (event.getType2()) {
            7 -> {
                if (environment.account?.isActive() != true)
                    return

                // The flag is only written while it reads false, and wasAdminSignIn is read inside
                // that branch, so Event(169) is posted when the write leaves the flag true. The
                // cast assumes every type-7 event is a StatusFilter.
                if (!storage.isAdminSignIn()) {
                    val wasAdminSignIn = storage.isAdminSignIn()
                    storage.setAdminSignIn((event as StatusFilter).isTyping())
                    if (wasAdminSignIn != storage.isAdminSignIn())
                        environment.session?.post(Event(169))
                }
            }
            else -> {                }
        }
    }

    private val iconName = "ic_info"
    private val intent = Intent(environment.context, TransformAdminSetupActivity::class.java)
    private val buttonLabel = ""
    private val notificationType = AddOnType.PersistentNotification

    init {
        // Runs after intent is initialized because Kotlin runs initializers and init blocks in
        // declaration order; the extra lands on the single intent that createIntent returns every
        // time.
        intent.putExtra("com.example.app.extra.EXTRA_AUTOMATIC", false)
    }
}
