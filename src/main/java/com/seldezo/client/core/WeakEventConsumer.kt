package com.seldezo.client.core

import app.events.Event
import app.text2.ReadyCallbacks
import com.seldezo.platform.AppGlobals
import com.seldezo.ui.ItemActions
import com.seldezo.ui.ItemActionsHelper
import settings.SettingObserver
import java.lang.ref.SoftReference

/**
 * Bridges settings changes and events to a ReadyCallbacks. The consumer is held only softly, so
 * calls are skipped once it has been collected.
 */
class WeakEventConsumer(config: ConfigStore, consumer: ReadyCallbacks) : ItemActions, SettingObserver {
    private val consumerRef: SoftReference<ReadyCallbacks> = SoftReference(consumer)

    init {
        config.getObservers().add(this)
    }

    override fun setData(event: Event) {
        // Only events whose type2 is 160 reach onFailed. All other events are ignored.
        if (event.type2 == 160) {
            this.consumerRef.get()?.onFailed()
        }
    }

    override fun onChanged() {
        val runnable: Runnable = object : Runnable {
            override fun run() {
                consumerRef.get()?.onReady()
            }
        }
        // onReady is posted to the UI runner, so it never runs on the thread that reported the
        // change.
        AppGlobals.instance.uiRunner.post(runnable)
    }

    override fun setActive2(active: Boolean) {
        ItemActionsHelper.setItemFlag(this, active)
    }

    override fun refresh() {
        ItemActionsHelper.refreshItem(this)
    }

    override fun close2() {
        ItemActionsHelper.clickItem(this)
    }

    override fun onShown() {
        ItemActionsHelper.resetItem(this)
    }

    override fun reset() {
        ItemActionsHelper.selectItem(this)
    }

    override fun setText2(text2: String) {
        ItemActionsHelper.setItemText(this, text2)
    }
}
