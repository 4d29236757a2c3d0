/*
 * Casts each generic event to a state change; any other event type fails the cast with an
 * exception.
 */
package app.health.monitor

import app.events.Event
import app.events.StateChange as QualityOfServiceEvent
import io.reactivex.rxjava3.functions.Function

internal object QualityMapper : Function<Event, QualityOfServiceEvent> {
    override fun apply(event: Event): QualityOfServiceEvent = event as QualityOfServiceEvent
}
