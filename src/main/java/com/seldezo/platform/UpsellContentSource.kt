package com.seldezo.platform

import org.json.JSONObject

/**
 * Upsell texts, items and images, read from one loaded JSON object.
 */
interface UpsellContentSource {
    fun getUpsellSubtitle(): String?
    fun getUpsellTitle(): String?
    fun getWorkDescription(): String?
    /**
     * Title from the content header.
     */
    val title : String?
    /**
     * Subtitle from the content header.
     */
    val subtitle : String?
    /**
     * List of items on the upsell (title and subtitle pairs).
     */
    val items  : List<Pair<String, String>>?
    /**
     * List of images on the upsell.
     */
    val images : List<String>?
    /**
     * Loads upsell content from a JSON.
     */
    fun load(json: JSONObject)

    /**
     * UpsellContent returns null when no button URL was loaded.
     */
    fun buildUrl(campaign: PlatformService.UpsellSource): String?

    fun getButtonUrl() : String?

    fun getButtonText() : String?

    fun getKeyword() : String?

    fun reset()
}
