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
    override fun getType(): AddOnType {
        return type
    }

    override fun createIntent(): Intent {
        return intent
    }

    override fun getButtonText(): String {
        return subtitle
    }

    override fun getTitle(): String {
        return iconName
    }

    override fun getSubtitle(): String {
        return environment.getPlatformServices()?.getString("transform_admin_sign_in_prompt") ?: ""
    }

    override val isAvailable: Boolean
        get() = false

    override fun refresh3() {
        // Shown only when signed in, completedTransformers is set in config, and admin sign-in has
        // not been recorded yet.
        setActive(environment.isSignedIn() && environment.getConfig().getBoolean("completedTransformers", false) && !storage.isAdminSignIn)
    }

    override fun onEvent(event: Event) {
        ItemActionsHelper.setItemData(this, event)
        when (event.type2) {
            // Type 7 is handled as a StatusFilter; events arriving while the account is inactive
            // are dropped.
            7 -> {
                if (environment.getAccount()?.isActive() != true)
                    return

                // Once isAdminSignIn is true it is not rechecked here, so later events cannot
                // clear it.
                if (!storage.isAdminSignIn) {
                    val wasAdminSignIn = storage.isAdminSignIn
                    storage.isAdminSignIn = (event as StatusFilter).isTyping()
                    // Event 169 is posted only when the flag actually flips.
                    if (wasAdminSignIn != storage.isAdminSignIn)
                        environment.getSession()?.post(Event(169))
                }
            }
            else -> {                }
        }
    }

    private val iconName = "ic_info"
    private val intent = Intent(environment.getContext(), TransformAdminSetupActivity::class.java)
    private val subtitle = ""
    private val type = AddOnType.PersistentNotification

    init {
        intent.putExtra("com.example.app.extra.EXTRA_AUTOMATIC", false)
    }
}
