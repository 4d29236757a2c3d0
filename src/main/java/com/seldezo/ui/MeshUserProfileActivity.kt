/*
 * Shows the signed-in user's own profile, lets them change or remove the picture, and edit and
 * save the display name. The helper's image-removal-pending flag serves as the edit mode:
 * menu_edit sets it, back and home clear it, and each change is followed by a full rebind of
 * toolbar, menu, actions and info rows. A picked or deleted image held by the helper takes
 * priority over any cached image arriving through onImage. Saving goes through submitChanges,
 * which closes the screen on success and otherwise refreshes the menu. The activity stays
 * registered with ProfileImageCache from onCreate until onDestroy.
 */
package com.seldezo.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import app.cache.RefCountedHandle
import app.roster.User
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.lanrinex.pocid.R
import com.lanrinex.pocid.shared.ViewIds
import com.seldezo.client.core.logVerbose
import com.seldezo.core.cache.IconHelper
import com.seldezo.core.cache.IconStyle
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.BitmapHolder
import com.seldezo.platform.ImageUtils
import com.seldezo.ui.widget.LabeledModeControlledEditText
import com.seldezo.ui.widget.LabeledModeControlledView

internal class MeshUserProfileActivity : MeshBaseProfileActivity<UserProfileHelper>(), ProfileImageListener {

    /**
     * Overrides the base callback so a cached image never replaces a picture the user has just
     * picked or deleted.
     */
    override fun onImage(data: Any?, contactType: Int, name: String, image: RefCountedHandle) {
        if (!hasDialog()) {
            return
        }
        image.retain()
        SeldezoBaseApplication.getInstance().postDelayedRunnable(object : Runnable {
            override fun run() {
                if (hasDialog()) {
                    val hasNewImage = helper.getLargeImage() != null
                    // Keep a newly picked or deleted image on screen
                    if (!helper.isImageDeleted() && !hasNewImage) {
                        setProfileImage(image, false)
                    }
                }
                image.release()
            }
        }, 0)
    }

    /**
     * Stores both images, saves, and then schedules ProfileDelayedRefresh to run after 2000 ms.
     */
    override fun setImage(large: ByteArray?, small: ByteArray?) {
        // A null large image ends the call before logging; a null small image is still passed on.
        if (large == null) return
        logVerbose("(PROFILE) Processing new image")
        if (!hasDialog()) return

        // Hand the new image to the helper and save the profile.
        helper.setImages(large, small)
        submitChanges()

        SeldezoBaseApplication.getInstance().submitDelayed(ProfileDelayedRefresh(this), 2000)
    }

    /**
     * Marks the image deleted, saves, and shows the image loaded for the user; the loaded handle
     * is released right after it is handed to the view.
     */
    override fun clear() {
        helper.markImageDeleted()
        submitChanges()
        val image = ProfileImageLoader.loadItemImage(helper.user, isLightTheme())
        setProfileImage(image, true)
        image.release()
    }

    override fun onBackPressed() {
        // While in edit mode, back leaves edit mode and rebinds the whole screen instead of
        // closing it.
        if (helper.isImageRemovalPending()) {
            helper.setImageRemovalPending(false)

            // Refresh the UI.
            refreshToolbar()
            refreshMenu()
            refreshActions()
            refreshInfoRows()
            return
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pending cache entries are flushed before registering on a fresh start and after
        // registering when restored from saved state; only the order differs.
        if (savedInstanceState == null) {
            ProfileImageCache.flushPending()
        }

        ProfileImageCache.addListener(this)
        if (null != savedInstanceState) {
            ProfileImageCache.flushPending()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with addListener in onCreate so the cache stops holding this activity.
        ProfileImageCache.removeListener(this)
    }

    override fun onStartupComplete() {
        // Each label is set only if its view exists; the password row is passed to Clickify
        // without a null check.
        val language = AppGlobals.getStrings()
        val displayNamePlaceholder = findViewById<LabeledModeControlledView<*, *>>(ViewIds.profileDisplayNameEdit)
        if (displayNamePlaceholder != null) {
            displayNamePlaceholder.setLabelText(language.getString("profile_user_name"))
        }
        val jobTitlePlaceholder = findViewById<LabeledModeControlledView<*, *>>(ViewIds.profileJobNameEdit)
        if (jobTitlePlaceholder != null) {
            jobTitlePlaceholder.setLabelText(language.getString("profile_job_title"))
        }
        val imageEdit = findViewById<ImageButton>(ViewIds.buttonProfileChangePicture)
        imageEdit?.contentDescription = language.getString("menu_change_picture")
        Clickify.setMenuText(findViewById(ViewIds.profileAccountPassword), language.getString("profile_change_password"))
    }

    // <editor-fold desc="Helpers">
    @SuppressLint("RestrictedApi")
    override fun bindToolbar(toolbar: ViewGroup, inflated: Boolean) {
        // The first bind inflates the toolbar and wires the camera button to pickImage, with
        // showToast passed as the callback.
        if (!inflated) {
            LayoutInflater.from(toolbar.context).inflate(R.layout.mesh_user_profile_edit_toolbar, toolbar, true)
            val cameraButton = findViewById<FloatingActionButton>(ViewIds.buttonProfileChangePicture)
            IconHelper.setIcon(cameraButton, "ic_camera", IconStyle.WHITE)
            cameraButton.setOnClickListener { helper.pickImage(::showToast) }
        }
        // The camera button is visible only when the client exists, is online and profile images
        // are enabled; a null client hides it.
        if (helper.client?.isOnline == true && (helper.config.getProfileImagesEnabled().value as Boolean)) {
            findViewById<FloatingActionButton>(ViewIds.buttonProfileChangePicture).visibility = View.VISIBLE
        }
        else {
            findViewById<FloatingActionButton>(ViewIds.buttonProfileChangePicture).visibility = View.GONE
        }
    }

    override fun createHelper(): UserProfileHelper {
        val client = AppGlobals.getClient()
        // The user is built from the account username, or from null when there is no client or no
        // account.
        val user = User(if (client == null) { null } else { client.account?.username })
        val config = AppGlobals.getConfig()
        return UserProfileHelper(user, client, config, this)
    }

    private fun submitChanges() {
        // Hides the keyboard and switches the toolbar to its cancel state on the UI thread before
        // the save starts.
        runOnUiThread {
            KeyboardUtils.hideKeyboard(this)
            setToolbarCancel(true)
        }

        helper.save { result ->
            if (hasDialog()) {
                if (result == ProfileEditor.SaveResult.SUCCESS) {
                    runOnUiThread(::finish)
                } else {
                    runOnUiThread(::refreshMenu)
                }
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val language = AppGlobals.getStrings()
        if (menu != null) {
            menu.clear()
        }
        // Counts as in progress when the helper is pending or busy, or else when the client allows
        // admin. Example: pending false, busy false, isAdminAllowed true gives true, so no item is
        // added and the cancel state is shown.
        var inProgress = helper.pending || helper.isInProgress()
        if (!inProgress) {
            inProgress = helper.client?.isAdminAllowed == true
        }
        setToolbarCancel(inProgress)
        // The edit item appears only outside edit mode and only when the name is empty.
        if (!inProgress && !helper.isImageRemovalPending()) {
            if (helper.isNameEmpty()) {
                val item = menu?.add(0, R.id.menu_edit, 0, language.getString("menu_edit"))
                item?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                addActionBarItem(item, false, true, "ic_edit")
            }
        }
        // The save item appears only in edit mode and when nothing is in progress.
        if (!inProgress && helper.isImageRemovalPending()) {
            val item = menu?.add(0, R.id.menu_save, 0, language.getString("menu_save"))
            item?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
            addActionBarItem(item, true, true, "ic_save")
        }
        // Returning true keeps the menu shown even when no item was added.
        return true
    }

    override fun refreshMenu() {
        // Invalidating makes onPrepareOptionsMenu run again; the cancel state is also computed
        // here, so the toolbar updates at once.
        invalidateOptionsMenu()
        var inProgress = helper.pending || helper.isInProgress()
        if (!inProgress) {
            inProgress = helper.client?.isAdminAllowed == true
        }
        setToolbarCancel(inProgress)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_edit -> {
                helper.setImageRemovalPending(true)
                // Refresh the UI.
                refreshToolbar()
                refreshMenu()
                refreshActions()
                refreshInfoRows()
            }
            R.id.menu_save -> {
                // The typed display name is copied into the edited profile only when the name is
                // empty and edit mode is on; submitChanges runs in every case.
                if (helper.isNameEmpty()) {
                    if (helper.isImageRemovalPending()) {
                        val user = findViewById<LabeledModeControlledEditText>(ViewIds.profileDisplayNameEdit).getValue()?.toString()
                        helper.editedProfile.description = user
                    }
                }
                submitChanges()
            }
            android.R.id.home -> {
                // Home in edit mode leaves edit mode the same way back does; otherwise it
                // delegates to onBackPressed.
                if (helper.isImageRemovalPending()) {
                    helper.setImageRemovalPending(false)

                    // Refresh the UI.
                    refreshToolbar()
                    refreshMenu()
                    refreshActions()
                    refreshInfoRows()
                    return true
                }
                onBackPressed()
                return true
            }
        }
        return false
    }

    override fun refreshProfileImage() {
        // A deletion wins over new image bytes; when neither applies, the base method loads the
        // image.
        if (helper.isImageDeleted() || helper.getLargeImage() != null) {
            if (helper.isImageDeleted()) {
                val image = ProfileImageLoader.loadItemImage(helper.user, isLightTheme())
                setProfileImage(image, true)
                image.release()
            }
            else {
                val byteData = helper.getLargeImage()
                val image = ImageUtils.bytesToDrawable(byteData)
                // The new bytes are decoded into a drawable and wrapped in a handle so they can go
                // through setProfileImage.
                val bitmap = RefCountedHandle(BitmapHolder(image), "new profile picture", 0)
                setProfileImage(bitmap, true)
            }
            return
        }
        super.refreshProfileImage()
    }

    override fun bindActions(container: ViewGroup, inflated: Boolean) {
        // The password row is inflated and wired only on the first bind; its visibility is then
        // updated on each bind.
        if (!inflated) {
            LayoutInflater.from(container.context).inflate(R.layout.mesh_user_profile_action_buttons, container, true)

            val passwordButton = findViewById<View>(ViewIds.profileAccountPassword)
            Clickify.bindDefaultMenuItem(passwordButton, "ic_change_password", false, false, null) {
                helper.openChangePassword()
            }
        }
        // Shown only when the client is online; a null client hides it.
        if (helper.client?.isOnline == true) {
            findViewById<View>(ViewIds.profileAccountPassword).visibility = View.VISIBLE
        }
        else {
            findViewById<View>(ViewIds.profileAccountPassword).visibility = View.GONE
        }
    }

    override fun bindInfoRows(container: ViewGroup, inflated: Boolean) {
        if (!inflated) {
            LayoutInflater.from(container.context).inflate(R.layout.mesh_user_profile_info_rows, container, true)
        }

        // Refresh the profile details.
        val isEditable = helper.isImageRemovalPending()
        var displayName = SeldezoClientHelper.getClient().selfProfile.displayName
        // An empty or null name from the self profile falls back to the edited description, for
        // example a blank displayName shows the description that was typed earlier.
        if (displayName.isNullOrEmpty()) {
            displayName = helper.editedProfile.description
        }
        ContactViewBinder.setEditableText(true, isEditable, displayName, null, findViewById(ViewIds.profileDisplayNameEdit), !inflated || helper.isImageRemovalPending())
        val jobTitle = SeldezoClientHelper.getClient().selfProfile.jobTitle
        // The job title is always bound as not editable.
        ContactViewBinder.setEditableText(true, false, jobTitle, null, findViewById(ViewIds.profileJobNameEdit), !inflated)

        // Set focus to employ the keyboard.
        if (helper.isImageRemovalPending()) {
            findViewById<LabeledModeControlledView<*, *>>(ViewIds.profileDisplayNameEdit).requestFocus()
        }

        // Hide the profile details pane if no details are shown.
        if (findViewById<LabeledModeControlledView<*, *>>(ViewIds.profileDisplayNameEdit).visibility == View.GONE &&
            findViewById<LabeledModeControlledView<*, *>>(ViewIds.profileJobNameEdit).visibility == View.GONE) {
            container.visibility = View.GONE
        }
        else {
            container.visibility = View.VISIBLE
        }
    }
    // </editor-fold>
}
