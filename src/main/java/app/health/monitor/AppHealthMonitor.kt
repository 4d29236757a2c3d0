/*
 * Gathers aspects from a fixed list of health checks into reports and logs each report as an
 * analytics event. Reports come from two paths: a change across the checks after start, and a
 * periodic heartbeat scheduled through the session timer. Both paths feed one subject, which is
 * throttled and then handed to sendReport. The heartbeat reschedules itself only between start and
 * stop, and stop ends both paths.
 */
package app.health.monitor

import androidx.annotation.MainThread
import com.seldezo.client.accounts.BaseAccount
import com.seldezo.client.core.analytics.AnalyticsListener
import com.seldezo.client.core.analytics.AnalyticsUtils
import com.seldezo.client.core.analytics.BaseAnalyticsEvent
import app.transport.api.Connection
import com.seldezo.core.Session
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class AppHealthMonitor(
    private val analytics: AnalyticsListener,
    account: BaseAccount,
    private val network: String,
    crypto: Connection,
    private val powerManager: Session,
    private val checks: List<HealthCheck>,
    private val heartbeatMillis: Long = 6 * 3600 * 1000L,
    reportDelay: Long = 1L,
    throttleUnit: TimeUnit = TimeUnit.MINUTES,
) {

    /**
     * Resolved once at construction and reused for every report.
     */
    private val userId = AnalyticsUtils.getRecipientId(account.username, null, null, crypto)
    private val reports = PublishSubject.create<AppHealthReport>()

    /**
     * True only while collectReport reads report aspects, so changes raised in that window don't
     * trigger a second report.
     */
    private var reporting = false
    private var subscription: Disposable? = null
    private var heartbeatId: Long = -1L

    /**
     * With the defaults, the first report passes at once and later ones at most once per minute,
     * keeping the latest report of each window.
     */
    init {
        reports
            .throttleLatest(reportDelay, throttleUnit)
            .distinctUntilChanged(ReportEquality)
            .subscribe(ReportConsumer(this))
    }

    @MainThread
    fun start() {
        subscription?.dispose()
        // Each combined emission needs every check to have emitted once. Each later change
        // restarts the heartbeat timer before reporting the current states.
        subscription = checks
            .map(HealthCheck::changes)
            .run { Observable.combineLatest(this, UnitMapper) }
            .skip(1L) // only changes after the initial state trigger a report
            .filter { !reporting }
            .subscribe {
                restartHeartbeat()
                emitReport(checks.map(HealthCheck::stateAspect))
            }
        restartHeartbeat()
    }

    @MainThread
    fun stop() {
        subscription?.dispose()
        subscription = null
        checks.forEach(HealthCheck::stop)
        val oldHeartbeatId = heartbeatId
        if (oldHeartbeatId >= 0L) {
            powerManager.isPending(oldHeartbeatId)
            heartbeatId = -1L
        }
    }

    @MainThread
    private fun restartHeartbeat() {
        val oldHeartbeatId = heartbeatId
        if (oldHeartbeatId >= 0L) {
            powerManager.isPending(oldHeartbeatId)
            heartbeatId = -1L
        }
        // A negative interval disables the heartbeat. The default is 6 × 3600 × 1000 = 21,600,000
        // ms, which is six hours.
        if (heartbeatMillis < 0L) return
        heartbeatId = powerManager.scheduleCall(heartbeatMillis, object : Session.Listener {
            override fun onTimerFired(millis: Long) = collectReport()
        }, "app health heartbeat")
    }

    private fun collectReport() {
        reporting = true
        val aspects = checks.map(HealthCheck::reportAspect)
        reporting = false
        reports.onNext(AppHealthReport(aspects, userId))
        // Reschedules only while started, so a heartbeat that fires after stop does not keep the
        // timer going.
        if (subscription != null) restartHeartbeat()
    }

    private fun emitReport(aspects: List<HealthAspect>) {
        reports.onNext(AppHealthReport(aspects, userId))
    }

    internal fun sendReport(report: AppHealthReport) {
        val ev = BaseAnalyticsEvent("app_health")
        ev.addFlags(1)
        ev.putProperty("state", 0L)
        ev.putProperty("username_id", report.userId)
        ev.putProperty("network", network)
        for (aspect in report.aspects) {
            aspect.addTo(ev)
        }
        analytics.logEvent(ev)
    }

    private object UnitMapper : Function<Array<Any>, Unit> {
        override fun apply(values: Array<Any>) = Unit
    }
}
