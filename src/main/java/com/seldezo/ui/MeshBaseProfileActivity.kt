/*
 * Provides the shared frame of a profile screen. onCreate inflates the layout, creates the helper,
 * then asks the subclass to bind the toolbar, info rows and actions for the first time with
 * inflated set to false. Later refresh calls rebind the same containers with inflated set to true.
 * Events reaching setData choose which parts are rebound. Image callbacks are posted to run later
 * and touch the picture only while hasDialog() still holds; the stored visible bounds serve the
 * view-bounds provider.
 */
package com.seldezo.ui

import android.graphics.Rect
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.cache.ImageListener
import app.cache.RefCountedHandle
import app.events.Event
import com.lanrinex.pocid.R
import com.lanrinex.pocid.shared.ViewIds

internal abstract class MeshBaseProfileActivity<Helper : ProfileEditor> : SeldezoActivity(), ImageListener, ContactViewBinder.ViewBoundsProvider {
    private var _visibleBounds: Rect? = null
    /**
     * Assigned once in onCreate from createHelper; reading it before that throws, because the
     * property is lateinit.
     */
    lateinit var helper: Helper
        private set

    final override val isLayoutReady: Boolean
        get() = hasDialog()

    final override fun getTouchBounds(): Rect {
        return screenRect
    }

    final override fun getVisibleBounds(): Rect? {
        return _visibleBounds
    }

    final override fun setBounds(bounds: Rect) {
        _visibleBounds = bounds
    }

    abstract fun createHelper(): Helper

    /**
     * The inflated flag is false on the first bind, when an implementation inflates its layout,
     * and true on refreshes that only update views already present.
     */
    abstract fun bindActions(container: ViewGroup, inflated: Boolean)
    abstract fun bindInfoRows(container: ViewGroup, inflated: Boolean)
    abstract fun bindToolbar(toolbar: ViewGroup, inflated: Boolean)
    abstract fun refreshMenu()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mesh_profile)
        // The helper must exist before any bind call, since the binds and refreshProfileImage all
        // read it.
        helper = createHelper()

        val toolbar = findViewById<FrameLayout>(ViewIds.profileToolbar)
        bindToolbar(toolbar, false)

        // setData repeats this same save call for event type 1.
        helper.save(ProfileUpdateHandler(this), ProfileRefreshAction(this))

        val scrollViewEx = findViewById<ScrollViewEx>(ViewIds.scroll)
        val wrapper = findViewById<FrameLayout>(ViewIds.profilePictureWrapper)
        scrollViewEx.setEvents(ProfilePictureLayoutListener(this, scrollViewEx, wrapper, false))

        refreshProfileImage()

        val rows = findViewById<FrameLayout>(ViewIds.infoRows)
        bindInfoRows(rows, false)

        val name = ContactNames.getContactDisplayName(helper.user)
        title = name

        val actions = findViewById<LinearLayout>(ViewIds.profileActions)
        bindActions(actions, false)

        // Runs last, after every section is bound, so overrides can look up any view of the
        // screen.
        onStartupComplete()
    }

    override fun setData(event: Event) {
        // Refresh the parts of the screen affected by the event type
        when(event.getType2())
        {
            // Type 1 rebinds the same parts as types 2, 22 and 23 and also repeats the save call
            // made in onCreate.
            1 -> {
                refreshToolbar()
                refreshMenu()
                refreshActions()
                helper.save(ProfileUpdateHandler(this), ProfileRefreshAction(this))
            }
            2, 22, 23 -> {
                refreshToolbar()
                refreshMenu()
                refreshActions()
            }
            // Type 7 rebinds the info rows, which also reloads the profile picture, instead of the
            // actions.
            7 -> {
                refreshToolbar()
                refreshMenu()
                refreshInfoRows()
            }
            69 -> refreshToolbar()
            else -> super.setData(event)
        }
    }

    override fun onImage(data: Any?, contactType: Int, name: String, image: RefCountedHandle) {
        if (!hasDialog()) {
            return
        }
        // The retain keeps the image alive until the posted runnable releases it; the release runs
        // whether or not the dialog is still shown, so each retain is balanced.
        image.retain()
        SeldezoBaseApplication.getInstance().postDelayedRunnable(object : Runnable {
            override fun run() {
                if (hasDialog()) {
                    val view = findViewById<ProfileImageView>(ViewIds.profilePicture)
                    view.setOnlyTileIcon(image, null)
                }
                image.release()
            }
        }, 0)
    }

    override fun onNoImage(data: Any?, contactType: Int, name: String) {
    }

    public override fun refreshToolbar() {
        val toolbar = findViewById<FrameLayout>(ViewIds.profileToolbar)
        bindToolbar(toolbar, true)
    }

    protected fun refreshActions() {
        val actions = findViewById<LinearLayout>(ViewIds.profileActions)
        bindActions(actions, true)
    }

    open fun refreshProfileImage() {
        val image = findViewById<ProfileImageView>(ViewIds.profilePicture)
        image.clearTiles()
        // The config value is cast to Boolean, so a value of another type throws. When enabled,
        // this activity is passed as the ImageListener.
        if (helper.config.getProfileImagesEnabled().value as Boolean) {
            ContactViewBinder.bindProfileImage(helper.user, image, isLightTheme(), this)
        } else {
            ContactViewBinder.setProfileImage(helper.user, image, isLightTheme())
        }
    }

    /**
     * With tiled true, existing tiles are cleared and the count set to one before the icon is
     * applied; a missing view makes the call return without doing anything.
     */
    protected fun setProfileImage(image: RefCountedHandle, tiled: Boolean) {
        val view = findViewById<ProfileImageView>(ViewIds.profilePicture) ?: return
        if (tiled) {
            view.clearTiles()
            view.setTileCount(1)
        }
        view.setOnlyTileIcon(image, null)
    }

    /**
     * The picture is reloaded before the rows are rebound.
     */
    fun refreshInfoRows() {
        refreshProfileImage()
        val rows = findViewById<FrameLayout>(ViewIds.infoRows)
        bindInfoRows(rows, true)
    }
}
