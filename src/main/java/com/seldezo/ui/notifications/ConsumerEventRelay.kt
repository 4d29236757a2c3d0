package com.seldezo.ui.notifications

import app.events.Event
import com.seldezo.client.core.ActivityLifecycle
import com.seldezo.client.core.ConfigStore
import com.seldezo.platform.AppGlobals
import com.seldezo.ui.ItemActions
import settings.SettingObserver
import java.lang.ref.SoftReference

class ConsumerEventRelay(config: ConfigStore, consumer: ActivityLifecycle) : ItemActions, SettingObserver {
    // Référence souple pour ne pas retenir le consommateur
    private val consumerRef = SoftReference(consumer)

    init {
        // Registration happens in the constructor, so callbacks can arrive as soon as it returns.
        config.getObservers().add(this)
    }

    override fun onEvent(event: Event) {
        // Once the consumer has been collected, every event is dropped without notice.
        when (event.getType2()) {
            0 -> consumerRef.get()?.onPause()
            6 -> consumerRef.get()?.onResume()
            7 -> consumerRef.get()?.onStop()
        }
    }

    override fun onChanged() {
        // Unlike onEvent, onStart is posted to the UI runner rather than called on the notifying
        // thread.
        AppGlobals.getUiRunner().post(Runnable {
            consumerRef.get()?.onStart()
        })
    }
}
