package com.seldezo.ui.events

import app.ptt.bus.PttBus
import app.events.Event
import com.seldezo.platform.AppGlobals
import com.seldezo.ui.ItemActions
import com.seldezo.ui.ItemActionsHelper
import com.seldezo.ui.SeldezoBaseApplication
import g.a.a.b.y
import g.a.a.d.g_2
import g.a.a.e.b.a
import g.a.a.k.b
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * @see PttBus
 */
object PttBusImpl : PttBus {

	private val relay = b.N<Event>()

	override fun subscribeOnce(code: Int, function: (event: Event) -> Unit) {
		// Created before subscribing so the callback below can release this subscription after the
		// first delivery.
		val subscriptions = CompositeDisposable()
		// Takes only the first matching event
		val subscription = g.a.a.e.e.c.y<Event>(relay.v { it.type == code }, 1L)
				.H({
					function(it)
					// Runs after function, so the handler sees the event before the subscription
					// is released.
					subscriptions.dispose()
				}, a.d, a.b)
		// If delivery already happened, the container is disposed and this add disposes the
		// subscription immediately.
		subscriptions.add(subscription)
	}

	/**
	 * No type check: function receives every posted event.
	 */
	override fun subscribe(function: (event: Event) -> Unit) =
			relay.H(g_2 { function(it) }, a.d, a.b)

	override fun subscribeWithCode(code: Int, function: (event: Event) -> Unit) =
			relay.v { it.type == code }
					.H(g_2 { function(it) }, a.d, a.b)

	override fun subscribeWithCodes(codes: Set<Int>, function: (event: Event) -> Unit) =
			relay.v { codes.contains(it.type) }
					.H(g_2 { function(it) }, a.d, a.b)

	override fun post(event: Event) = relay.f(event)

	/**
	 * With no codes, no event matches.
	 */
	override fun observe(vararg codes: Int): y<Event> = relay.v { codes.contains(it.type) }

	private val listener = object : ItemActions {
		override fun setData(event: Event) {
			PttBusImpl.post(event)
		}

		override fun close2() = ItemActionsHelper.clickItem(this)

		override fun reset() = ItemActionsHelper.selectItem(this)

		override fun setActive2(active: Boolean) = ItemActionsHelper.setItemFlag(this, active)

		override fun setText2(text: String?) = ItemActionsHelper.setItemText(this, text)

		override fun refresh() = ItemActionsHelper.refreshItem(this)

		override fun onShown() = ItemActionsHelper.resetItem(this)
	}

	/**
	 * Runs on first access to PttBusImpl, including through EventBus, so the listener is added
	 * once.
	 */
	init {
		AppGlobals.getCoreSettings().e("(PttBusImpl) init")
		SeldezoBaseApplication.addListener(listener)
	}
}
