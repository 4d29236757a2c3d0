/*
 * Keeps two copies of upsell content, one parsed from the first JSON asset under "consumerupsell"
 * and one stored from the server, and answers UI queries from the server copy first, then the
 * asset copy, then string resources. refresh decides which copies need reloading, resets them,
 * starts the asset load inline or on a new thread, and sends an HTTP request with an
 * UpsellContentCallback. The companion's applyServerContent and cacheImage are the entry points
 * that store server JSON and Base64 images. All flags, both content objects and the image cache
 * are guarded by the manager's own monitor, which the companion functions lock too.
 */
package com.seldezo.platform

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.util.Base64
import android.widget.ImageView
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import app.device.Clock
import app.events.Event
import app.expiry.HttpRequestClient
import app.session.StringUtils
import com.seldezo.client.core.ClientCore as Client
import com.seldezo.core.cache.IconHelper
import com.seldezo.ui.ListViews
import org.json.JSONObject

/**
 * Abstract upsell content manager.
 */
abstract class UpsellManager : PlatformService {

    /**
     * True from the moment a request is sent until applyServerContent stores or rejects a result;
     * refresh treats it like loaded, so without a forced refresh or an expired load time no second
     * request starts.
     */
    private var serverLoading = false
    private var serverContent = UpsellContent()
    private var serverLoaded = false
    /**
     * Maps image names to Base64 text; null until cacheImage stores the first entry, and dropped
     * on each server reload.
     */
    private var imageCache: MutableMap<String, String>? = null
    /**
     * Account name and status used by the last server request; checkForUpdate compares the current
     * values against these to detect a change.
     */
    private var accountName: String? = null
    private var lastStatus = 0

    private var defaultLoading = false
    private var defaultContent = UpsellContent()
    private var defaultLoaded = false

    /**
     * Starts true so the first refresh reloads both copies; checkForUpdate sets it again and
     * refresh clears it.
     */
    private var needsRefresh = true

    /** The app supplies the upsell screen's intent; sign-in callers reach it as createSignInIntent. */
    abstract fun getUpsellIntent(source: SignInSource): Intent

    override fun createSignInIntent(type: SignInSource): Intent = getUpsellIntent(type)

    /**
     * Falls back in three steps: a non-empty server title, else a non-empty default title, else
     * the options_consumer_upsell string. Example: server loaded with title "" and default title
     * "Go Pro" returns "Go Pro".
     */
    override fun getOptionsTitle(): String? = synchronized(this@UpsellManager) {
            var title = (if (serverLoaded) serverContent.getUpsellTitle() else null)
            if (title.isNullOrEmpty() && defaultLoaded) {
                title = defaultContent.getUpsellTitle()
            }
            if (title.isNullOrEmpty()) {
                title = App.instance.networkFactory.getString("options_consumer_upsell")
            }
            title
    }

    /**
     * Same three-step fallback as getOptionsTitle, ending at the options_consumer_upsell_desc
     * string.
     */
    override fun getOptionsDescription(): String? = synchronized(this@UpsellManager) {
        var upsellSubtitle = (if (serverLoaded) serverContent.getUpsellSubtitle() else null)
        if (upsellSubtitle.isNullOrEmpty() && defaultLoaded) {
            upsellSubtitle = defaultContent.getUpsellSubtitle()
        }
        if (upsellSubtitle.isNullOrEmpty()) {
            upsellSubtitle = App.instance.networkFactory.getString("options_consumer_upsell_desc")
        }
        upsellSubtitle
    }

    /**
     * Same three-step fallback, using the work description and ending at the
     * add_account_atwork_info string.
     */
    override fun getAtWorkInfo(): String? = synchronized(this@UpsellManager) {
        var atWorkInfo = (if (serverLoaded) serverContent.getWorkDescription() else null)
        if (atWorkInfo.isNullOrEmpty() && defaultLoaded) {
            atWorkInfo = defaultContent.getWorkDescription()
        }
        if (atWorkInfo.isNullOrEmpty()) {
            atWorkInfo = App.instance.networkFactory.getString("add_account_atwork_info")
        }
        atWorkInfo
    }

    override fun checkForUpdate() {
        // Without any loaded content, or without a non-empty default name, there is nothing to
        // compare and no refresh is scheduled.
        if (!hasContent()) {
            return
        }
        val name = ImageUtils.emptyToNull(App.instance.networkFactory.defaultName) ?: return
        val autoSignIn: Boolean = App.instance.config.getLightTheme().value
        // Status is 0 when the config's getLightTheme value is true and 1 otherwise, the same
        // encoding refresh records in lastStatus.
        val status = if (autoSignIn) 0 else 1
        // Only marks needsRefresh; the reload itself waits for the next refresh call. Example:
        // recorded name "a" with status 0 and current name "b" forces a refresh.
        if (StringUtils.compareNullSafe(name, accountName) == 0 && status == lastStatus) {
            return
        }
        synchronized(this@UpsellManager) {
            needsRefresh = true
        }
    }

    /**
     * Returns the server content when it is loaded, or else the default content.
     */
    override val content: UpsellContentSource
        get() {
            return synchronized(this@UpsellManager) {
                // Callers get the live object, so what they read changes if a later reload resets
                // or refills it.
                if (serverLoaded) serverContent else defaultContent
            }
        }

    /**
     * Loads image/icon into the specified ImageView.
     */
    override fun loadImage(imageName: String, imageView: ImageView) {
        val context = App.instance.appContext

        // The type comes only from the name's ending; a name ending in neither svg nor png leaves
        // the view unchanged.
        val imageType = if (imageName.endsWith("svg")) {
            ImageType.SVG
        } else if (imageName.endsWith("png")) {
            ImageType.PNG
        } else {
            return
        }
        var imageData: String? = null
        synchronized(this@UpsellManager) {
            // The return leaves loadImage entirely: once server content is loaded, an image
            // missing from the cache is not looked up in resources either.
            if (serverLoaded) {
                // If server content is available then just try to use image from it,
                // else try to provide an image from the default content
                imageData = imageCache?.get(imageName) ?: return
            }
        }

        var resId = 0
        if (imageData != null) {
            // Try to load (already in-memory cached) remote image
            try {
                when (imageType) {
                    ImageType.PNG -> {
                        // A decode failure yields a null bitmap, which is turned into an error so
                        // the resource fallback below is reached.
                        val buffer = imageData!!.let {
                            try {
                                // Flag 0 is Base64.DEFAULT; malformed Base64 throws here and
                                // becomes a null bitmap, as does data BitmapFactory cannot decode.
                                val data = Base64.decode(it, 0)
                                BitmapFactory.decodeByteArray(data, 0, data.size)
                            } catch (ex: Throwable) {
                                null
                            }
                        }
                        imageView.setImageBitmap(buffer ?: throw IllegalStateException("Invalid PNG data"))
                    }

                    ImageType.SVG -> {
                        // SVG text is decoded with Base64Codec, and any exception from decoding or
                        // setting the icon falls through to the logging catch below.
                        val buffer = Base64Codec.decode(imageData)
                        IconHelper.IconFactory.setBytesIcon(imageView, buffer, null)
                    }
                }
                // Successfully loaded remote image
                return
            } catch (err: Throwable) {
                // Failed to load remote image
                App.instance.coreSettings.logError("(UPSELL) Failed to load cached SVG image $imageName", err)
            }
        }

        // There's no image from remote content, try to use the image from the app's resources
        synchronized(this@UpsellManager){
            if (defaultLoaded) {
                // Give up when the default content has no image list
                val images = defaultContent.imageNames
                images?.contains(imageName) ?: return
            }
        }

        // Drops the last extension to get the resource name: "hero.png" becomes "hero"; a name
        // with no dot is used whole.
        val resName = imageName.substringBeforeLast(".", imageName)

        try {
            // Try to load the local resource image
            when(imageType) {
                ImageType.PNG -> {
                    // Looks in the raw resource type; an unknown name yields id 0, and the
                    // getDrawable failure that follows is caught and logged below.
                    resId = context.resources.getIdentifier(resName,"raw", context.packageName)
                    imageView.setImageDrawable(ContextCompat.getDrawable(context, resId))
                }
                // SVG resources are resolved by name inside IconHelper rather than through
                // getIdentifier.
                ImageType.SVG -> IconHelper.IconFactory.setIcon(imageView, resName, null, 0)
            }
        } catch (err: Throwable) {
            App.instance.coreSettings.logError("(UPSELL) Failed to load resource image $imageName", err)
        }
    }

    override fun isLoading(): Boolean {
        // Reports only the server request; an asset load in progress is not reflected here.
        return synchronized(this@UpsellManager) {
            serverLoading
        }
    }

    override fun refresh(synchronous: Boolean) {
        val settings = App.instance.config
        val customization = App.instance.clientListener
        var needsReloadDefault: Boolean
        var needsReloadServer: Boolean

        // Reading and clearing needsRefresh under one lock means a flag set by checkForUpdate is
        // either used by this call or kept for the next one.
        synchronized(this@UpsellManager) {
            needsReloadDefault = (needsRefresh || !(defaultLoaded || defaultLoading))
            // Example: a stored load time of 1000 with a base time of 86401000 meets the limit, so
            // the server copy reloads even when already loaded.
            needsReloadServer = (needsRefresh || !(serverLoaded || serverLoading)
                    || settings.getLongValue("consumerUpsellContentLoadTime") + 86400000 <= Clock.getBaseTime())
            needsRefresh = false
        }

        if (needsReloadDefault) {
            synchronized(this@UpsellManager) {
                defaultLoaded = false
                defaultLoading = false
                defaultContent.reset()
            }

            synchronized(this@UpsellManager) {
                // Setting defaultLoading before the load starts keeps a refresh arriving meanwhile
                // from starting a second asset load, unless needsRefresh forces one.
                defaultLoading = true
            }

            if (synchronous) {
                loadDefaultContent()
            } else {
                // Asynchronous mode hands the load to StartLoadDefaultRunnable on a new thread, so
                // refresh returns before defaultLoaded changes.
                val task = StartLoadDefaultRunnable(this@UpsellManager)
                Thread(task).start()
            }
        }

        if (needsReloadServer) {
            synchronized(this@UpsellManager) {
                serverLoaded = false
                serverLoading = false
                // Clearing the old server copy first means the getters fall back to the default
                // content until a new response is applied.
                serverContent.reset()
                imageCache = null
                accountName = null
                lastStatus = 0
            }
            val monitor = NetworkMonitor.getInstance()
            // Offline or with an empty default name no request is sent and serverLoading stays
            // false, so the next refresh sees neither server flag set and tries again.
            if (monitor.isConnected()) {
                val name = ImageUtils.emptyToNull(App.instance.networkFactory.defaultName)
                if (name != null) {
                    val autoSignIn: Boolean = App.instance.config.getLightTheme().value
                    val status = if (autoSignIn) 0 else 1
                    val deviceName = DeviceInfo.getDeviceModel()

                    synchronized(this@UpsellManager) {
                        accountName = name
                        lastStatus = status
                        // Name and status are recorded before sending so checkForUpdate compares
                        // against the values this request used.
                        serverLoading = true
                    }
                    val cacheTime = Clock.NONE
                    val timeStart = SystemClock.elapsedRealtime()
                    val listener = UpsellContentCallback(timeStart,
                        this@UpsellManager, customization)
                    val httpClientListeningService = HttpRequestClient()
                    httpClientListeningService.setListener(listener)
                    httpClientListeningService.setMaxRetries(20000)
                    // The request URL comes from the client listener's formatName, built from the
                    // account name, device model and status.
                    val url = customization.formatName(name, deviceName, status)
                    httpClientListeningService.sendControl(url, null, true, true, null)
                }
            }

            // The load time is stamped even when no request went out, which restarts the 86400000
            // interval checked above.
            settings.setLongValue("consumerUpsellContentLoadTime", Clock.getBaseTime())
        }
    }


    override fun hasContent(): Boolean {
        return synchronized(this@UpsellManager) {
            // True when either copy is loaded; checkForUpdate uses it to skip change checks before
            // any content exists.
            serverLoaded || defaultLoaded
        }
    }

    @VisibleForTesting
    private fun loadDefaultContent() {
        // Load the default upsell content from the bundled JSON asset
        try {
            // Looking for only the first JSON asset in the "consumerupsell" folder
            val context = App.instance.appContext
            val assets = context.assets
            // Only files[0] of this folder's listing is read; any other assets there are ignored.
            val files = assets?.list("consumerupsell")

            // If there are no assets, stop loading
            if (files.isNullOrEmpty()) {
                synchronized(this@UpsellManager) {
                    // Every exit from this loader clears defaultLoading, so a later refresh sees
                    // neither default flag set and retries the load.
                    defaultLoading = false
                }
                App.instance.coreSettings.logWarning("(UPSELL) Failed to load the default upsell content from JSON (empty folder)")
                return
            }
            // Load the JSON asset
            val json = JSONObject(ListViews.readAssetText("consumerupsell/${files[0]}"))

            // Parsing happens before this lock, so a malformed asset throws without touching
            // defaultContent.
            synchronized(this@UpsellManager) {
                defaultContent.load(json)
                defaultLoaded = true
                defaultLoading = false
            }

            val client = App.instance.client
            // Event(127) is posted outside the lock and only after a successful load.
            client?.postEvent(Event(127))

        } catch (err: Throwable) {
            synchronized(this@UpsellManager) {
                defaultLoading = false
            }
            App.instance.coreSettings.logError("(UPSELL) Failed to load the default upsell content from JSON", err)
        }
    }

    private enum class ImageType {
        PNG,
        SVG
    }

    companion object {

        @JvmStatic
        fun startLoadDefault(target: UpsellManager) {
            // Runs the private asset loader on the caller's thread without resetting any state
            // first; refresh does that reset before calling it.
            target.loadDefaultContent()
        }

        @JvmStatic
        fun applyServerContent(target: UpsellManager, json: JSONObject?) {
            try {
                synchronized(target) {
                    // A null response only ends the loading state: the server copy stays empty,
                    // getters keep using the default copy, and no event is posted.
                    if (json == null) {
                        target.serverLoading = false
                        return
                    }
                    // If load throws here, serverLoaded stays false and the catch below clears the
                    // loading flag.
                    target.serverContent.load(json)
                    target.serverLoaded = true
                    target.serverLoading = false
                }
                val client: Client? = App.instance.client
                client?.postEvent(Event(127))

            } catch (err: Throwable) {
                synchronized(target) {
                    target.serverLoading = false
                }
                App.instance.coreSettings.logError("(UPSELL) Failed to fetch the server upsell content from JSON", err)

            }
        }

        @JvmStatic
        fun cacheImage(target: UpsellManager, imageName: String, binaryImageData: String) {
            synchronized (target) {
                // The map is created on first use after each server reset; a repeated name
                // replaces the earlier data.
                val cache = target.imageCache ?: mutableMapOf<String, String>()
                target.imageCache = cache
                cache[imageName] = binaryImageData
            }

            val client = App.instance.client
            // Each call posts Event(127) when a client exists, even when the name was already
            // cached.
            client?.postEvent(Event(127))
        }
    }
}
