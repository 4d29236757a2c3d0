package app.ptt.bus

import app.events.Event
import app.events.EventBus
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

/**
 * The app's event bus: events are posted to it and matched to subscribers by their type.
 */
interface PttBus : EventBus {
    /**
     * The function gets only the first matching event.
     */
    fun subscribeOnce(code: Int, function: (event: Event) -> Unit)

    fun subscribe(function: (event: Event) -> Unit): Disposable

    fun post(event: Event)

    fun observe(vararg codes: Int): Observable<Event>
}
