/*
 * Hosts a plug-in screen described by a PlugInActivityRequest from the launching intent. onCreate
 * builds the request's view model through PlugInViewModelFactory with the shared environment,
 * binds the request's layout and then observes the model's live data. Two private observer classes
 * map text and flag changes onto the title, showMessage, action bar buttons, finishing or
 * relaunching. The menu is rebuilt from the model's items on each invalidation, and a selection is
 * routed back to the matching item.
 */
package com.seldezo.platform.plugins

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.lanrinex.pocid.R
import com.seldezo.platform.App
import com.seldezo.plugins.PlugInActivityRequest
import com.seldezo.plugins.PlugInBackAction
import com.seldezo.plugins.PlugInMenuItem
import com.seldezo.plugins.PlugInViewModel
import com.seldezo.plugins.PlugInViewModelFactory
import com.seldezo.ui.KeyboardUtils
import com.seldezo.ui.SeldezoActivity

/**
 * Plug-in main window.
 */

class PlugInActivity : SeldezoActivity() {
    /**
     * This stays null until onCreate builds it, so every later use goes through safe calls.
     */
    private var viewModel: PlugInViewModel? = null
    /**
     * Read from the extra_activity_request extra. It supplies the back action, layout, view model
     * class and bundle.
     */
    private var request: PlugInActivityRequest? = null

    /**
     * True only when a view model exists and reports itself dismissible. A missing model yields
     * false.
     */
    override fun shouldShowLaunchDialog(): Boolean = viewModel?.isDismissible() == true

    /**
     * A null or unlisted backAction ignores the back press. exit closes this activity and
     * those below it with the same affinity.
     */
    override fun onBackPressed() {
        when (request?.backAction) {
            PlugInBackAction.goBack -> super.onBackPressed()
            PlugInBackAction.exit -> finishAffinity()
            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate, because the style is applied when the
        // window is created.
        setLightTheme(App.getConfig().getLightTheme().value)
        setTheme(if (isLightTheme()) R.style.NotFullscreen_White else R.style.NotFullscreen_Black)

        super.onCreate(savedInstanceState)

        App.getCoreSettings().logInfo("(PlugInActivity) onCreate")
        val intent = intent
        // A missing extra leaves request null, which leads to the no-binding path below.
        request = intent.getParcelableExtra<PlugInActivityRequest?>("extra_activity_request")

        val binding: ViewDataBinding? = request?.let {
            it.viewModel.let { viewModelClass ->
                try {
                    val environment = PlugInEnvironmentHolder.environment
                    val factory = PlugInViewModelFactory(environment, request?.bundle)
                    // ViewModelProvider keys the model by class, so after a configuration change
                    // the existing instance is returned instead of a new one from the factory.
                    viewModel = ViewModelProvider(this, factory).get(viewModelClass)
                } catch (err: Throwable) {
                    App.getCoreSettings().logException("(PlugInActivity) Error creating model", err)
                    // Returning null from the let block makes binding null, so the activity logs
                    // an error and finishes.
                    return@let null
                }
                // The layout is set only after the model exists, so the binding can receive it
                // right away.
                request?.let { DataBindingUtil.setContentView<ViewDataBinding>(this, it.layout) }
            }
        }
        if (null == binding) {
            App.getCoreSettings().logError("(PlugInActivity) No binding, closing")
            finish()
            return
        }
        // Binding variable that holds the view model
        binding.setVariable(3, viewModel)
        // Lets LiveData expressions in the layout follow this activity's lifecycle.
        binding.setLifecycleOwner(this)
        // The layout may have no toolbar. In that case setSupportActionBar is skipped.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            setSupportActionBar(toolbar)
        }
        val activity = this
        viewModel
            ?.loading?.observe(activity, PlugInFlagObserver(1, activity))
        viewModel?.title?.observe(activity, PlugInTextObserver(0, activity))
        // Any change to the list rebuilds the menu through onCreateOptionsMenu.
        viewModel?.items?.observe(activity) {
            invalidateOptionsMenu()
        }
        viewModel?.subtitle?.observe(activity, PlugInTextObserver(1, activity))
        viewModel?.icon?.observe(activity) { icon: Drawable? ->
            val host = supportActionBar
            if (null != host) {
                host.setIcon(icon)
            }
        }
        viewModel?.enabled?.observe(activity, PlugInFlagObserver(2, activity))
        viewModel?.visible?.observe(activity, PlugInFlagObserver(0, activity))
        // With CLEAR_TOP, an existing instance of the target in the task is reused and the
        // activities above it are finished.
        viewModel?.intent?.observe(activity) { launchIntent: Intent? ->
            if (null != launchIntent) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(launchIntent)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Clearing first stops repeated invalidations from stacking duplicate items.
        menu?.clear()
        val items: List<PlugInMenuItem>? = viewModel?.items?.value
        if (null != items) {
            for (item in items) {
                // Each item gets the model's itemId and no title. Its look comes from
                // addActionBarButton with the item's icon and iconType.
                val mi = menu?.add(0, item.itemId, 0, null as String?)
                mi?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                addActionBarButton(mi, true, true, item.icon, item.iconType, null)
            }
        }
        return true
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // Model items are checked before home, so an item whose itemId equals android.R.id.home
        // takes precedence. Its doMenu result decides whether the event is consumed.
        var items: List<PlugInMenuItem>? = viewModel?.items?.value
        if (null != items) {
            for (item in items!!) {
                if (menuItem.itemId == item.itemId) {
                    return item.doMenu() as Boolean
                }
            }
        }
        // The Up button goes through onBackPressed, so it follows the request's backAction too.
        if (menuItem.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }

    override fun onPause() {
        super.onPause()
        // The keyboard is hidden only when the activity is really closing, not on every pause.
        if (isFinishing) {
            KeyboardUtils.hideKeyboard(this)
        }
    }

    override fun setupToolbar() {
        // Do nothing, do not call base function
    }

    override fun showHomeUp() {
        // Do nothing, do not call base function
    }

    fun updateTitle() {
        // Do nothing, do not call base function
    }

    /**
     * Kind 0 sets the window title. Kind 1 treats null as a cue to rebuild the menu; otherwise it
     * shows the text with the model's current icon.
     */
    private class PlugInTextObserver internal constructor(
        private val kind: Int,
        private val activity: PlugInActivity
    ) : Observer<Any?> {
        override fun onChanged(obj: Any?) {
            when (kind) {
                0 -> {
                    val value = obj as String?
                    activity.title = value
                }
                1 -> {
                    val value = obj as String?
                    if (null == value) {
                        activity.invalidateOptionsMenu()
                    } else {
                        var icon: Drawable? = null
                        val model =
                            activity.viewModel
                        if (null != model) {
                            icon =
                                model.icon?.value
                        }
                        activity.showMessage(value, icon)
                    }
                }
            }
        }
    }

    /**
     * Kind 0 starts the app's launch intent when true. Kind 1 shows or hides the home and home-up
     * buttons. Kind 2 finishes the activity when true.
     */
    private class PlugInFlagObserver internal constructor(
        private val kind: Int,
        private val activity: PlugInActivity
    ) :
        Observer<Any?> {
        override fun onChanged(obj: Any?) {
            when (kind) {
                0 -> {
                    // Casting null to Boolean throws, so the observed flag values must not be
                    // null.
                    val value = obj as Boolean
                    if (value) {
                        val intent =
                            App.getLaunchIntent()
                        intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        // A null launch intent returns from onChanged without starting anything.
                        activity.startActivity(intent ?: return)
                    }
                }

                1 -> {
                    val value = obj as Boolean
                    val supportActionBar = activity.supportActionBar
                    if (supportActionBar != null) {
                        supportActionBar.setDisplayHomeAsUpEnabled(value)
                        supportActionBar.setDisplayShowHomeEnabled(value)
                    }
                }

                2 -> {
                    val value = obj as Boolean
                    if (value) {
                        activity.finish()
                    }
                }
            }
        }
    }
}
