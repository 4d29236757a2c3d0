@file:JvmName("UrlHelper")

package com.seldezo.platform

import android.net.Uri

/**
 * Appends campaign tracking parameters to the specified [url].
 * Returns an empty string when [url] is null.
 */
fun appendCampaign(url: String?, campaign: String): String {
    if (url == null) {
        return ""
    }

    val term: String = ""
    val sb = StringBuilder(url)
        .append(if (url.contains("?")) "&" else "?")
        .append("utm_medium=app&utm_source=android")
    if (!StringUtils.isEmpty(term)) {
        sb.append("&utm_term=").append(Uri.encode(term))
    }
    sb.apply {
        append("&utm_content=").append(AppInfo.getVersionName())
        // campaign and the version name go in unencoded, so they must already be URL-safe. Only
        // the device name is encoded.
        append("&utm_campaign=").append(campaign)
        append("&device_model=").append(Uri.encode(DeviceInfo.getDeviceName()))
    }
    return sb.toString()
}

// The names the screens call appendCampaign by.
fun tagUrl(url: String?, campaign: String): String = appendCampaign(url, campaign)

fun withSource(url: String?, campaign: String): String = appendCampaign(url, campaign)

fun buildUrl(url: String?, campaign: String): String = appendCampaign(url, campaign)

fun buildLink(url: String?, campaign: String): String = appendCampaign(url, campaign)
