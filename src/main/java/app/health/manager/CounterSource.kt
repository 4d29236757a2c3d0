/*
 * Contract for a resettable counter that also streams its changes.
 */
package app.health.manager

import io.reactivex.rxjava3.core.Observable

interface CounterSource {

    val count: Int

    fun reset()

    fun countChanges(): Observable<Int>
}
