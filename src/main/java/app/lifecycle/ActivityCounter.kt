/*
 * Counts one kind of lifecycle event for a tracker. It calls the tracker's updateMode only when
 * the count moves between zero and nonzero, and it publishes each new count to an optional
 * subject.
 */
package app.lifecycle

import io.reactivex.rxjava3.subjects.Subject

class ActivityCounter(private val tracker: ActivityTracker, private val countObserver: Subject<Int>? = null) {
    var count = 0
        private set

    fun increment() {
        ++count
        if (count == 1) { tracker.updateMode() }
        // Emitted after updateMode, so a subscriber gets the count once the mode already reflects
        // it.
        countObserver?.onNext(count)
    }

    fun decrement() {
        // Extra decrements at zero are ignored, so the count never goes negative and nothing is
        // emitted.
        if (count == 0) { return }
        --count
        if (count == 0) { tracker.updateMode() }
        countObserver?.onNext(count)
    }

    fun reset() {
        if (count == 0) { return }
        count = 0
        tracker.updateMode()
        countObserver?.onNext(count)
    }

    override fun toString(): String {
        return count.toString()
    }
}
