/*
 * Settings add-on that opens TransformActivity and is always available. It counts as active only
 * when the user is signed in and the account reports isActive as false; a null account gives
 * false, because null == false is false. The init block runs update() at construction.
 */
package com.seldezo.ui.addons.transform

import android.content.Intent
import com.seldezo.ui.addons.AddOnBase
import com.seldezo.ui.addons.AddOnEnvironment
import com.seldezo.ui.addons.AddOnType

class TransformSettingsItem(environment: AddOnEnvironment) : AddOnBase(environment) {
    override val type: AddOnType
        get() = AddOnType.SettingsItem

    override val isAvailable: Boolean get() = true

    override fun createIntent(): Intent {
        return Intent(environment.context, TransformActivity::class.java)
    }

    override val title: String get() {
        return environment.platformServices?.getString("transform_button_info") ?: ""
    }

    override val subtitle: String get() {
        return environment.platformServices?.getString("transform_button_title") ?: ""
    }

    override val buttonText: String get() {
        return "ic_devices"
    }

    init {
        // Initialize the active state.
        update()
    }

    override fun update() {
        val active = environment.isSignedIn && environment.account?.isActive == false
        // Listeners hear about a change only when the state actually flips, so repeated update()
        // calls stay silent.
        if (active != isActive) {
            setActiveState(active)
            synchronized(listeners) {
                for (listener in listeners) {
                    listener.onChanged()
                }
            }
        }
    }
}
