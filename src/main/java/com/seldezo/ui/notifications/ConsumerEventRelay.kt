/*
 * Forwards lifecycle signals to a consumer that it holds only through a SoftReference. Event types
 * become pause, resume or stop calls, and any config change posts onStart to the UI runner. The
 * relay registers itself as a config observer when it is constructed. The remaining ItemActions
 * methods pass this relay to ItemActionsHelper.
 */
package com.seldezo.ui.notifications

import app.events.Event
import com.seldezo.client.core.ActivityLifecycle
import com.seldezo.client.core.ConfigStore
import com.seldezo.platform.AppGlobals
import com.seldezo.ui.ItemActions
import com.seldezo.ui.ItemActionsHelper
import settings.SettingObserver
import java.lang.ref.SoftReference

class ConsumerEventRelay(config: ConfigStore, consumer: ActivityLifecycle) : ItemActions, SettingObserver {
    // Référence souple pour ne pas retenir le consommateur
    private val consumerRef = SoftReference(consumer)

    init {
        config.getObservers().add(this)
    }

    override fun setData(event: Event) {
        // Only types 0, 6 and 7 are forwarded. Once the consumer has been collected, each of these
        // calls does nothing.
        when (event.getType2()) {
            0 -> consumerRef.get()?.onPause()
            6 -> consumerRef.get()?.onResume()
            7 -> consumerRef.get()?.onStop()
        }
    }

    override fun onChanged() {
        // Unlike setData, onStart is posted to the UI runner rather than called on the notifying
        // thread.
        AppGlobals.getUiRunner().post(Runnable {
            consumerRef.get()?.onStart()
        })
    }

    override fun close2() = ItemActionsHelper.clickItem(this)

    override fun reset() = ItemActionsHelper.selectItem(this)

    override fun setActive2(value: Boolean) = ItemActionsHelper.setItemFlag(this, value)

    override fun setText2(text: String?) = ItemActionsHelper.setItemText(this, text)

    override fun refresh() = ItemActionsHelper.refreshItem(this)

    override fun onShown() = ItemActionsHelper.resetItem(this)
}
