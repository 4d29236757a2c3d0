/*
 * Supplies a view-model environment that builds a new MutableLiveData on every request, reads
 * strings and settings from AppGlobals, and forwards application-wide events to one
 * EnvironmentListener. addListener wraps the listener in an adapter and registers it with
 * SeldezoBaseApplication, and dispose unregisters it. Only one adapter is held at a time, so
 * addListener has to follow dispose before another listener can take over.
 */
package com.seldezo.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import app.events.Event
import com.seldezo.platform.AppGlobals
import com.seldezo.ui.ItemActions
import com.seldezo.ui.ItemActionsHelper
import com.seldezo.ui.SeldezoBaseApplication

/**
 * The default environment implementation.
 */
open class ViewModelImpl: ViewModelEnvironment {

    /**
     * The id is ignored, so two calls with the same id return separate objects that share no value
     * or observers.
     */
    override fun <T> getLiveData(id: String): MutableLiveData<T> {
        return MutableLiveData()
    }

    override fun <T> createLiveData(id: String, value: T): MutableLiveData<T> {
        return MutableLiveData(value)
    }

    override fun getStrings() = AppGlobals.networkFactory
    override fun getSettings() = AppGlobals.coreSettings

    override fun addListener(listener: EnvironmentListener) {
        // A second call is silently ignored while an adapter is registered, even if it passes a
        // different listener.
        if (this.listener != null) {
            return
        }
        val a = EventListenerAdapter(listener)
        SeldezoBaseApplication.addListener(a)
        this.listener = a
    }

    override fun dispose() {
        listener?.also {
            SeldezoBaseApplication.removeListener(it)
        }
        // Clearing the field lets a later addListener register a new adapter.
        listener = null
    }

    private var listener: ItemActions? = null

    /**
     * Listens to global events and makes a callback for certain types.
     */
    private class EventListenerAdapter(private val events: EnvironmentListener): ItemActions {

        /**
         * refresh is forwarded as onBackground and close2 as onForeground; the other callbacks go
         * to ItemActionsHelper with the adapter itself as the item.
         */
        override fun refresh() {
            events.onBackground()
        }

        override fun close2() {
            events.onForeground()
        }

        override fun setActive2(flag: Boolean) {
            ItemActionsHelper.setItemFlag(this, flag)
        }

        override fun setData(data: Event) {
            ItemActionsHelper.setItemData(this, data)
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
}
