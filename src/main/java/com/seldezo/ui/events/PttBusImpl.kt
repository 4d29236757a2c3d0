/*
 * Carries Event objects through one shared PublishSubject: post and the listener's setData push
 * events in, and each subscribe variant or observe reads them back, filtered by type2 where codes
 * are given. Subscribers see only events posted after they subscribe, because a PublishSubject
 * keeps no history. Setting up the object registers its ItemActions listener with
 * SeldezoBaseApplication, so events handed to setData reach the same stream.
 */
package com.seldezo.ui.events

import app.ptt.bus.PttBus
import app.events.Event
import com.seldezo.platform.AppGlobals
import com.seldezo.ui.ItemActions
import com.seldezo.ui.ItemActionsHelper
import com.seldezo.ui.SeldezoBaseApplication
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.internal.functions.Functions
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * @see PttBus
 */
object PttBusImpl : PttBus {

	private val relay = PublishSubject.create<Event>()

	override fun subscribeOnce(code: Int, function: (event: Event) -> Unit) {
		// The composite lets the callback dispose its own subscription once the first match is
		// handled; take(1) also completes the stream after that event.
		val subscriptions = CompositeDisposable()
		// Takes only the first matching event
		val subscription = relay.filter { it.type2 == code }.take(1L)
				.subscribe({
					function(it)
					subscriptions.dispose()
				}, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION)
		// No handle is returned, so a caller cannot cancel before a matching event arrives.
		subscriptions.add(subscription)
	}

	override fun subscribe(function: (event: Event) -> Unit) =
			relay.subscribe(Consumer { function(it) }, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION)

	override fun subscribeWithCode(code: Int, function: (event: Event) -> Unit) =
			relay.filter { it.type2 == code }
					.subscribe(Consumer { function(it) }, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION)

	override fun subscribeWithCodes(codes: Set<Int>, function: (event: Event) -> Unit) =
			relay.filter { codes.contains(it.type2) }
					.subscribe(Consumer { function(it) }, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION)

	override fun post(event: Event) = relay.onNext(event)

	/**
	 * The vararg codes are matched against type2, so with no codes no event passes.
	 */
	override fun observe(vararg codes: Int): Observable<Event> = relay.filter { codes.contains(it.type2) }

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

	init {
		AppGlobals.getCoreSettings().e("(PttBusImpl) init")
		SeldezoBaseApplication.addListener(listener)
	}
}
