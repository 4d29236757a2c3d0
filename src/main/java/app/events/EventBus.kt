package app.events

import io.reactivex.rxjava3.disposables.Disposable

/**
 * Hands posted events to the subscribers of their type; disposing a subscription ends it.
 */
interface EventBus {
    fun subscribeWithCode(code: Int, function: (event: Event) -> Unit): Disposable

    fun subscribeWithCodes(codes: Set<Int>, function: (event: Event) -> Unit): Disposable

    fun subscribe(code: Int, function: (event: Event) -> Unit): Disposable = subscribeWithCode(code, function)

    fun subscribe(codes: Set<Int>, function: (event: Event) -> Unit): Disposable = subscribeWithCodes(codes, function)
}
