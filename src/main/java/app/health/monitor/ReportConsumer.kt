/*
 * Forwards each report arriving from the monitor's stream to that monitor's sendReport.
 */
package app.health.monitor

import io.reactivex.rxjava3.functions.Consumer

internal class ReportConsumer(private val owner: AppHealthMonitor) : Consumer<AppHealthReport> {

    override fun accept(report: AppHealthReport) {
        owner.sendReport(report)
    }
}
