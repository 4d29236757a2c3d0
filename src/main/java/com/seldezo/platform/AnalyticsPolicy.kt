package com.seldezo.platform

/**
 * Whether analytics starts enabled before an account is configured: only production (not
 * debuggable) builds report, and never while the user has disabled analytics.
 */
object AnalyticsPolicy {
    @JvmStatic
    fun isEnabled(): Boolean = AppInfo.isProductionMode() && !App.config.getDisableAnalytics().value
}
