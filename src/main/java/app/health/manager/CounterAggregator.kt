/*
 * Keeps a running total across every registered counter source and pushes it through a subject
 * seeded with zero. It also offers a direct sum of current counts and a reset of all sources.
 */
package app.health.manager

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.Subject

object CounterAggregator {

    private val managers = mutableListOf<CounterSource>()

    private var subscription: Disposable? = null

    private val totalCounts: Subject<Int> = BehaviorSubject.create<Int>().apply { onNext(0) }

    /**
     * Rebuilds the combined stream on every call. The total updates only after each source has
     * emitted once, and a source registered twice is counted twice.
     */
    fun register(manager: CounterSource) {
        managers += manager
        subscription?.dispose()
        subscription = Observable.combineLatest(
            managers.map { it.countChanges() },
            Sum
        ).distinctUntilChanged().subscribe(totalCounts::onNext)
    }

    fun getTotalCounts(): Subject<Int> = totalCounts

    fun sumCounts(): Int = managers.map { it.count }.sum()

    fun resetAll() {
        managers.forEach(CounterSource::reset)
    }

    private object Sum : Function<Array<Any>, Int> {
        override fun apply(counts: Array<Any>): Int {
            return counts.sumBy { it as Int }
        }
    }
}
