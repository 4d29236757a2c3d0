/*
 * Singleton that owns the current RetentionEnforcer and the status setting it reports progress
 * through. setData rebuilds both under a lock for the listed event types and hands each new
 * enforcer to taskListener. postIfReady runs work through the enforcer only while that setting's
 * value is -1. The remaining ItemActions overrides just pass this object to ItemActionsHelper.
 */
package com.seldezo.platform.history

import app.events.Event
import app.history.RetentionEnforcer
import com.seldezo.platform.App
import com.seldezo.platform.TimerManager
import com.seldezo.ui.ItemActions
import com.seldezo.ui.ItemActionsHelper
import settings.SettingEntry

object PowerEventHandler : ItemActions {
    var task: RetentionEnforcer? = null
        private set

    var progress: SettingEntry<Int>? = null
        private set

    var taskListener: ((RetentionEnforcer) -> Unit)? = null

    override fun setData(event: Event) {
        when (event.type2) {
            // Event types that rebuild the retention task
            1, 41, 21, 22, 23 -> {
                // The old enforcer's enforcement and observer are cancelled and its setting reset
                // before a new one replaces it. If no client exists, the method returns here with
                // progress null, so postIfReady returns false until a later event succeeds.
                synchronized(this) {
                    task?.cancelEnforcement()
                    task?.cancelObserver()
                    progress?.reset()
                    progress = null
                    val client = App.getClient() ?: return
                    progress = client.accounts.statusSetting()
                    val task = RetentionEnforcer(TimerManager.get().backgroundRunner, TimerManager.get(), progress!!, { client.messageDatabase })
                    task.scheduleEnforcement()
                    this.task = task
                    taskListener?.invoke(task)
                }
            }
        }
    }

    fun postIfReady(runnable: Runnable): Boolean {
        if (progress?.value != -1) {
            return false
        }
        return task?.enforce(0, false, runnable) == true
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

    override fun setText2(text: String?) {
        ItemActionsHelper.setItemText(this, text)
    }
}
