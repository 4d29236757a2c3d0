/*
 * Treats two reports as equal only when they are the same instance, so reports with equal content
 * still pass.
 */
package app.health.monitor

import io.reactivex.rxjava3.functions.BiPredicate

internal object ReportEquality : BiPredicate<AppHealthReport, AppHealthReport> {
    override fun test(previousReport: AppHealthReport, currentReport: AppHealthReport): Boolean {
        return previousReport === currentReport
    }
}
