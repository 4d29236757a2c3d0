package com.seldezo.client.core

/**
 * The app's analytics, as held by Analytics.
 */
fun getAnalytics(): com.seldezo.client.core.analytics.Analytics = Analytics.getAnalytics()
