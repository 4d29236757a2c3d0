/*
 * Shows upsell content in a list with a button that opens a link tagged with where the screen was
 * opened from, or falls back to a promo website and closes. onCreate logs a view event only on a
 * fresh start, marks the content viewed, and either binds at once, opens the website, or shows a
 * loading message and checks again after two seconds. Type 127 events rebind the content. onResume
 * sets the source and screen path from the intent flags.
 */
package com.seldezo.ui

import app.analytics.trackScreen
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import app.events.Event
import com.lanrinex.pocid.R
import com.lanrinex.pocid.shared.ViewIds
import com.seldezo.client.core.analytics.AppEvent
import com.seldezo.client.core.analytics.InternalEvent
import com.seldezo.client.core.getAnalytics
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.AppInfo
import com.seldezo.platform.DeviceInfo
import com.seldezo.platform.ImageUtils
import com.seldezo.platform.PlatformService
import com.seldezo.platform.UpsellContentSource

class ConsumerUpsellActivity : SeldezoActivity() {

    private var upsell: UpsellContentSource? = null
    /**
     * Overwritten in onResume and read only when the upsell button is clicked, so clicks use the
     * latest source.
     */
    private var source: PlatformService.UpsellSource = PlatformService.UpsellSource.SETTINGS

    /**
     * Reuses the list's existing adapter when it has one, refilling it and notifying, otherwise
     * installs a new one; the call to onDialogDismissed removes the loading message once content
     * exists.
     */
    private fun bindUpsell() {
        val upsellManager = AppGlobals.getContactView()
        if (upsellManager?.hasContent() == true) {
            onDialogDismissed()
        }
        title = upsellManager?.getTitle()
        upsell = upsellManager?.content
        val listView = findViewById<ListViewEx>(ViewIds.consumerUpsellContentListView)
        val listViewAdapter = listView.adapter
        val adapter: ConsumerUpsellAdapter
        var recreate = false
        if (listViewAdapter is ConsumerUpsellAdapter) {
            adapter = listViewAdapter
        } else {
            adapter = ConsumerUpsellAdapter()
            recreate = true
        }
        adapter.setTitle(upsell?.title)
        adapter.setSubtitle(upsell?.subtitle)
        adapter.setItems(upsell?.items)
        adapter.setImageUrls(upsell?.images)
        // Captured before the adapter is swapped so the scroll position can be put back
        // afterwards.
        val state = listView.onSaveInstanceState()
        if (recreate) {
            listView.adapter = adapter
        } else {
            adapter.notifyDataSetChanged()
        }
        if (state != null) {
            listView.onRestoreInstanceState(state)
        }
        // The button is wired only when there is button text; otherwise it keeps its earlier text
        // and listener.
        if (upsell?.getButtonText() != null) {
            val button = findViewById<ConstrainedButton>(ViewIds.consumerUpsellButton)
            button.text = upsell?.getButtonText()
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    try {
                        // Any failure starting the viewer is ignored, so a click can do nothing.
                        view.context.startActivity(Intent("android.intent.action.VIEW", Uri.parse(upsell?.buildUrl(source))))
                    } catch (ignored: Throwable) {
                    }
                }
            })
        }
    }

    /**
     * Builds the query from one separator plus fixed parameters: the base has no "?", so it starts
     * "?utm_medium=app&utm_source=android" and goes on with the version name and URL-encoded
     * device name; the activity then finishes.
     */
    private fun openPromoWebsite() {
        var website = "https://work.example"
        website += (if (website.contains("?")) "&" else "?") +
            "utm_medium=app" +
            "&utm_source=android" +
            ("".let {
                if (ImageUtils.isEmpty(it)) "" else "&utm_term=" + Uri.encode(it)
            }) +
            "&utm_content=" + AppInfo.getVersionName() +
            "&utm_campaign=zellowork_promo" +
            "&device_model=" + Uri.encode(DeviceInfo.getDeviceName())
        startActivityChecked(Intent(Intent.ACTION_VIEW, Uri.parse(website)), null)
        finish()
    }

    public override fun setData(event: Event) {
        super.setData(event)
        when (event.getType2()) {
            127 -> bindUpsell()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val upsellManager = AppGlobals.getContactView()
        if (upsellManager == null) {
            openPromoWebsite()
            return
        }
        // A null bundle means a first start rather than a recreation, so rotating the screen does
        // not log the view again.
        if (savedInstanceState == null) {
            val analytics = getAnalytics()
            val viewEvent = InternalEvent("zellowork_promo_view")
            viewEvent.addFlags(16)
            analytics.logEvent(AppEvent(viewEvent))
        }
        upsellManager.setViewed(true)
        setContentView(R.layout.activity_consumer_upsell)
        // On tablets the list is held to the shorter screen side.
        if (ListViews.isTablet()) {
            ListViews.setViewWidth(
                findViewById(ViewIds.consumerUpsellContentListView),
                Math.min(ImageUtils.getLongScreenSide(this), ImageUtils.getShortScreenSide(this))
            )
        }
        ListViews.setViewWidth(findViewById(ViewIds.consumerUpsellButton), SeldezoActivity.getProfilePictureInnerSize())
        title = upsellManager.getTitle()
        // While loading, the message stays up and a single check runs 2000 ms later, binding if
        // content arrived or falling back to the website otherwise; the isFinishing guard stops
        // work on a closed screen.
        if (upsellManager.isLoading()) {
            showMessage(AppGlobals.getLocalizer().getString("upsell_loading")!!)
            AppGlobals.getUiRunner().submitDelayed(object : Runnable {
                override fun run() {
                    if (isFinishing) {
                        return
                    }
                    onDialogDismissed()
                    if (upsellManager.hasContent()) {
                        bindUpsell()
                    } else {
                        openPromoWebsite()
                    }
                }
            }, 2000)
        } else if (!upsellManager.hasContent()) {
            openPromoWebsite()
        } else {
            bindUpsell()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return false
    }

    /**
     * The first matching flag wins; with none, source keeps its value and the path is just
     * "ConsumerUpsell", while fromAddAccount gives "/Settings/AddAccount/ConsumerUpsell".
     */
    override fun onResume() {
        super.onResume()
        var pagePrefix = ""
        if (intent.getBooleanExtra("fromOptions", false)) {
            source = PlatformService.UpsellSource.SETTINGS
            pagePrefix = "/Settings/"
        } else if (intent.getBooleanExtra("fromAddAccount", false)) {
            source = PlatformService.UpsellSource.ADD_ACCOUNT
            pagePrefix = "/Settings/AddAccount/"
        } else if (intent.getBooleanExtra("fromConsumerSignInSeldezoWorkToggled", false)) {
            source = PlatformService.UpsellSource.CONSUMER_SIGN_IN_SELDEZO_WORK_TOGGLED
            pagePrefix = "/ConsumerSignInSeldezoWorkToggled/"
        } else if (intent.getBooleanExtra("fromSeldezoWorkSignIn", false)) {
            source = PlatformService.UpsellSource.SELDEZO_WORK_SIGN_IN
            pagePrefix = "/SeldezoWorkSignIn/"
        }
        getAnalytics().trackScreen("$pagePrefix" + "ConsumerUpsell")
    }
}
