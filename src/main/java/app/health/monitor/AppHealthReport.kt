/*
 * Pairs the health aspects of one report with the user's identifier.
 */
package app.health.monitor

data class AppHealthReport(val aspects: List<HealthAspect>, val userId: String)
