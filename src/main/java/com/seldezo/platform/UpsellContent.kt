/*
 * Holds one parsed set of upsell text, item pairs, image names and button data, filled by load
 * from a JSON object and cleared by reset. The getters and properties expose whatever the last
 * load stored, and each stays null until a load sets it. buildUrl joins the stored button URL and
 * keyword with tracking query parameters. load appends to the item and image lists rather than
 * replacing them, so a caller wanting fresh content calls reset first.
 */
package com.seldezo.platform

import android.net.Uri
import org.json.JSONObject

/**
 * Implementation of [UpsellContentSource] based on JSON loaded from assets and
 * from the server.
 */
class UpsellContent : UpsellContentSource {
    private var upsellTitleValue: String? = null
    private var upsellSubtitleValue: String? = null
    private var workDescription: String? = null
    private var headerTitle: String? = null
    private var headerSubtitle: String? = null

    /**
     * Created lazily on the first usable content entry and left null when the JSON has none. Entry
     * i here pairs with entry i in imageList, because each pass adds to both.
     */
    private var itemList: ArrayList<Pair<String, String>>? = null
    private var imageList: ArrayList<String>? = null

    private var buttonText: String? = null
    private var buttonUrl: String? = null
    private var keyword: String? = null

    override fun getUpsellSubtitle() = upsellSubtitleValue

    override fun getUpsellTitle() = upsellTitleValue

    override fun getWorkDescription() = workDescription

    /**
     * Title from the content header.
     */
    override val title: String?
        get() = headerTitle

    /**
     * Subtitle from the content header.
     */
    override val subtitle: String?
        get() = headerSubtitle

    /**
     * List of items on the upsell (title and subtitle pairs).
     */
    override val items: List<Pair<String, String>>?
        get() = itemList

    /**
     * List of images on the upsell.
     */
    override val images: List<String>?
        get() = imageList

    /**
     * List of image names from the content.
     */
    val imageNames: ArrayList<String>?
        get() = imageList

    override fun getButtonText(): String? {
        return buttonText
    }

    override fun getButtonUrl(): String? {
        return buttonUrl
    }

    override fun getKeyword(): String? {
        return keyword
    }
    /**
     * Loads upsell content from a JSON.
     */
    override fun load(json: JSONObject) {
        val header = json.optJSONObject("header")
        // With no "header" object both header fields become null; with a header that lacks a key,
        // org.json's optString yields an empty string instead.
        headerTitle = header?.optString("title")
        headerSubtitle = header?.optString("subtitle")
        val content = json.optJSONArray("content")
        // When "content" is absent the count falls back to 1, but that single pass finds a null
        // item and continues, so both lists stay as they were.
        val itemCount = content?.length() ?: 1
        for (i in 0 until itemCount) {
            // Entries that are not JSON objects are skipped and add nothing to either list.
            val item = content?.optJSONObject(i) ?: continue
            val title = item.optString("title") ?: ""
            val subtitle = item.optString("subtitle") ?: ""
            (itemList ?: ArrayList<Pair<String, String>>().also { itemList = it })
                .add(Pair(title, subtitle))

            // An entry without "image" still adds an empty string, which keeps imageList aligned
            // with itemList.
            val image = item.optString("image") ?: ""
            (imageList ?: ArrayList<String>().also { imageList = it }).add(image)
        }
        val extras = json.optJSONObject("extras")
        // Without an "extras" object all six fields become null; with one, each missing key
        // becomes an empty string.
        this.buttonText = extras?.optString("buttonText", "")
        this.buttonUrl = extras?.optString("buttonUrl", "")
        this.keyword = extras?.optString("keyword", "")
        this.upsellTitleValue = extras?.optString("upsellTitle", "")
        this.upsellSubtitleValue = extras?.optString("upsellSubtitle", "")
        this.workDescription = extras?.optString("seldezoWorkDescription", "")
    }

    override fun buildUrl(campaign: PlatformService.UpsellSource): String? {
        // Returns null only when no URL was loaded; a loaded empty URL still produces a query
        // string starting with "?".
        val url = buttonUrl ?: return null
        val campaignName = campaign.toString()
        val keyword = keyword
        // Example: keyword "pro plan" gives "&utm_term=pro%20plan"; a keyword that
        // ImageUtils.isEmpty reports as empty adds no term parameter.
        val term = if (ImageUtils.isEmpty(keyword)) "" else "&utm_term=" + Uri.encode(keyword)
        // The separator follows any existing query: a URL already holding "?" gets "&", otherwise
        // "?" opens the query before utm_medium.
        return (url +
            (if (url.contains("?")) "&" else "?") +
            "utm_medium=app&utm_source=android" +
            term +
            "&utm_content=" + AppInfo.getVersionName() +
            "&utm_campaign=" + campaignName +
            "&device_model=" + Uri.encode(DeviceInfo.getDeviceName()))
    }

    /**
     * UpsellManager.refresh calls this before each reload, which keeps a new load from appending
     * to the previous item and image lists.
     */
    override fun reset() {
        headerTitle = null
        headerSubtitle = null
        imageList = null
        itemList = null
        buttonText = null
        buttonUrl = null
        keyword = null
        upsellTitleValue = null
        upsellSubtitleValue = null
        workDescription = null
    }
}
