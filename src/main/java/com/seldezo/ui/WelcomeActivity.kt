/*
 * Shows the entry screen for a user with no accounts, offering sign up, sign in and a mesh
 * sign-in. onCreate leaves at once if the client already has accounts. Otherwise it registers a
 * local broadcast receiver that can close the screen, inflates the layout, logs a view event on
 * first creation only, binds the views and fills in texts and illustration visibility. Later,
 * setData or onActivityResult close the screen when an account appears, when a state event's
 * account is muted, or when a child flow returns result 2. onDestroy unregisters the receiver.
 */
package com.seldezo.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.airbnb.lottie.LottieAnimationView
import com.lanrinex.pocid.R
import com.seldezo.client.accounts.AccountList
import com.seldezo.client.core.Analytics
import app.analytics.trackScreen
import com.seldezo.client.core.analytics.AppEvent
import com.seldezo.client.core.analytics.InternalEvent
import com.seldezo.core.cache.IconHelper
import com.seldezo.core.cache.IconStyle
import com.seldezo.platform.App
import com.seldezo.client.accounts.BaseAccount
import app.events.Event
import app.events.StateEvent
import app.text2.Strings

class WelcomeActivity : ConsumerSeldezoActivity() {

    /**
     * These views stay null if onCreate leaves before binding them, so the later methods use safe
     * calls or null checks.
     */
    private var signUpButton: ConstrainedButton? = null
    private var signInButton: ConstrainedButton? = null
    private var seldezoWorkButton: ConstrainedButton? = null
    private var logoImageView: ImageViewEx? = null
    private var sloganTextView: TextView? = null
    private var illustrationView: LottieAnimationView? = null

    /**
     * Kept so onDestroy can unregister the same receiver that onCreate registered; null means none
     * is registered.
     */
    private var finishReceiver: BroadcastReceiver? = null

    private enum class WelcomeState {
        DEFAULT
    }

    /**
     * There is only one state, so each when on it has a single branch.
     */
    private val welcomeState by lazy { WelcomeState.DEFAULT }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActionBarVisible(false)
        val client = App.getClient()

        val accounts = client?.getAccounts()
        // An existing account makes this screen unnecessary; finishing here skips the receiver,
        // the layout and the analytics event.
        if (accounts != null && accounts.count > 0) {
            App.getCoreSettings().logInfo("Exit the welcome screen (non-empty list of accounts)")
            finish()
            return
        }
        // Any component can close this screen by sending a local broadcast with action
        // "finish_welcome_activity"; the filter and the check in onReceive must use the same
        // string.
        if (this.finishReceiver == null) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent) {
                    if (intent.getAction() == "finish_welcome_activity") {
                        this@WelcomeActivity.finish()
                    }
                }
            }
            this.finishReceiver = receiver
            val manager = LocalBroadcastManager.getInstance(this)
            manager.registerReceiver(receiver, IntentFilter("finish_welcome_activity"))
        }

        // If inflating the layout throws, the error is logged and the screen closes instead of
        // crashing.
        try {
            val resId = when (welcomeState) {
                WelcomeState.DEFAULT -> R.layout.activity_welcome
            }
            setContentView(resId)
        } catch (t: Throwable) {
            com.seldezo.client.core.logError("Can't start welcome activity", t)
            finish()
            return
        }

        // savedInstanceState is null only on first creation, so recreation, such as after
        // rotation, does not log the view event again.
        if (savedInstanceState == null) {
            val event = InternalEvent("welcome_screen_view")
            event.setCategory(16)
            val evn = AppEvent(event)
            Analytics.getAnalytics().logEvent(evn)
        }

        App.getContactView()?.isActive = false

        logoImageView = findViewById(R.id.logoImageView)
        sloganTextView = findViewById(R.id.sloganTextView)
        signInButton = findViewById(R.id.signInButton)
        signUpButton = findViewById(R.id.signUpButton)
        seldezoWorkButton = findViewById(R.id.seldezoWorkButton)
        illustrationView = findViewById(R.id.illustrationImageView)
        // All six views must be found; if any is missing, the code falls through to log an error
        // and finish.
        if (logoImageView != null && sloganTextView != null && signInButton != null && signUpButton != null && seldezoWorkButton != null && illustrationView != null ) {
            // A light theme gets the light animation and a black logo tinted with the light logo
            // color; a dark theme gets the dark variants.
            illustrationView!!.setAnimation(if (isLightTheme() ) R.raw.welcome_screen_illustration_light else R.raw.welcome_screen_illustration_dark)
            logoImageView!!.setImageDrawable(IconHelper.IconFactory.loadDrawableUncached("logo", if (isLightTheme()) IconStyle.BLACK else IconStyle.WHITE, 0, getResources().getColor(if (isLightTheme()) R.color.logo_color_light else R.color.logo_color_dark)))
            // The codes select the WelcomeClickListener branches: 0 for sign up, 1 for sign in, 2
            // for mesh sign in.
            signUpButton!!.setOnClickListener(WelcomeClickListener(0, this))
            signInButton!!.setOnClickListener(WelcomeClickListener(1, this))
            seldezoWorkButton!!.setOnClickListener(WelcomeClickListener(2, this))
            onStartupComplete()
            // Sets the illustration's visibility for the current orientation right after binding.
            onPortraitChanged()
            return
        }
        com.seldezo.client.core.logError("Can't start welcome activity", null)
        finish()
    }

    override fun onStartupComplete() {
        // Each text is looked up by key in the Strings object returned by App.getNetworkFactory().
        val strings: Strings = App.getNetworkFactory()
        sloganTextView?.setText(strings.getString("welcome_screen_slogan"))
        signUpButton?.setText(strings.getString("welcome_screen_sign_up"))
        if (signInButton != null) {
            when (welcomeState) {
                WelcomeState.DEFAULT -> signInButton!!.text = strings.getString("welcome_screen_existing_account")
            }
        }
        seldezoWorkButton?.setText(strings.getString("welcome_screen_zellowork"))
    }

    override fun onPortraitChanged() {
        val isPortrait = isPortrait()
        val view = this.illustrationView
        if (view != null) {
            // 0 is View.VISIBLE and 8 is View.GONE, so the illustration shows only in portrait and
            // is removed from layout in landscape; the current-value checks avoid setting the same
            // visibility twice.
            if (view.getVisibility() != 0 && isPortrait) {
                view.setVisibility(0)
            } else if (view.getVisibility() != 8 && !isPortrait) {
                view.setVisibility(8)
            }
        }
    }

    public override fun onResume() {
        super.onResume()
        val analytics = Analytics.getAnalytics()
        // This runs on every resume, unlike the one-time view event in onCreate.
        analytics.trackScreen("/Welcome")
    }

    /**
     * Codes are 0 for sign up, 1 for sign in and 2 for sign in with the "mesh" extra; any other
     * code throws. The owner must be a SeldezoActivityBase.
     */
    private class WelcomeClickListener(private val code: Int, private val owner: Any) : View.OnClickListener {

        /**
         * Every branch uses request code 1 and passes welcome=true with a context string; the code
         * 2 branch also adds mesh=true and uses its own context value.
         */
        override fun onClick(v: View?) {
            when (code) {
                0 -> {
                    (owner as SeldezoActivityBase).startActivityForResultWithOptions(Intent(owner, SignupActivity::class.java).putExtra("welcome", true).putExtra("context", "welcome"), 1, null)
                }
                1 -> {
                    (owner as SeldezoActivityBase).startActivityForResultWithOptions(Intent(owner, SigninActivity::class.java).putExtra("welcome", true).putExtra("context", "welcome"), 1, null)
                }
                2 -> {
                    (owner as SeldezoActivityBase).startActivityForResultWithOptions(Intent(owner, SigninActivity::class.java).putExtra("mesh", true).putExtra("welcome", true).putExtra("context", "welcome_zellowork_btn"), 1, null)
                }
                else -> throw NullPointerException()
            }
        }
    }

    /**
     * Type 66 returns without calling super; type 1 reaches super unless the account is muted.
     */
    override fun setData(data: Event) {
        when (data.getType2()) {
            1 -> {
                val account: BaseAccount? = (data as? StateEvent)?.account
                // Comparing with Boolean.TRUE treats a null account or a null mute value as not
                // muted.
                if (java.lang.Boolean.TRUE == account?.isMuted()) {
                    finish()
                    return
                }
            }
            66 -> {
                val accounts: AccountList? = App.getClient()?.getAccounts()
                // A null account list counts as zero accounts.
                if ((if (accounts != null) accounts.count else 0) > 0) {
                    App.getCoreSettings().logInfo("Exit the welcome screen (account was added)")
                    finish()
                }
                return
            }
        }
        super.setData(data)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Only result code 2 from a child flow matters; it is passed on to this screen's caller,
        // and the screen closes without a window animation.
        if (resultCode != 2) {
            return
        }
        setResult(2)
        disableWindowAnimations()
        finish()
    }

    override fun shouldShowLaunchDialog(): Boolean {
        return true
    }

    override fun usesThemeListener(): Boolean {
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Skipped when onCreate finished before registering; clearing the field keeps a second
        // unregister from happening.
        if (this.finishReceiver != null) {
            val manager = LocalBroadcastManager.getInstance(this)
            manager.unregisterReceiver(finishReceiver!!)
            this.finishReceiver = null
        }
    }
}
