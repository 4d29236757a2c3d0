/*
 * Static helpers that put contact data into profile views: a profile image, and labeled
 * mode-controlled views set to edit or display mode with a value. Image binding tries the
 * contact's default image, then two picture cache requests, and finally falls back to the loader
 * image. In each path the handle is released after being offered to the view, and the view only
 * takes it when it has no tiles yet. The text, button and spinner setters attach their callback
 * and then delegate to setModeValue.
 */
package com.seldezo.ui

import android.graphics.Rect
import android.view.View
import android.widget.TextView
import app.cache.ImageListener
import app.cache.PictureCacheImpl
import app.cache.RefCountedHandle
import app.roster.Contact
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.ImageUtils
import com.seldezo.ui.pickers.ChoiceList
import com.seldezo.ui.pickers.ProfileValueFormatter
import com.seldezo.ui.widget.LabeledModeControlledButton
import com.seldezo.ui.widget.LabeledModeControlledEditText
import com.seldezo.ui.widget.LabeledModeControlledIntSpinner
import com.seldezo.ui.widget.LabeledModeControlledView

object ContactViewBinder {

    @JvmStatic
    fun setProfileImage(contact: Contact, imageView: ProfileImageView, isThemeLight: Boolean) {
        // The handle is released here whether or not the view took it.
        val image = ProfileImageLoader.loadItemImage(contact, isThemeLight)
        if (!imageView.hasTiles()) {
            imageView.setOnlyTileIcon(image, null)
        }
        image?.release()
    }

    @JvmStatic
    fun setEditableText(visible: Boolean, editMode: Boolean, text: String?, name: CharSequence?, editableView: LabeledModeControlledEditText, force: Boolean) {
        // When ImageUtils.isEmpty reports the name empty, the raw text is shown instead.
        setModeValue(visible, editMode, if (ImageUtils.isEmpty(name)) text else name, editableView, force)
    }

    @JvmStatic
    fun setButtonValue(visible: Boolean, editMode: Boolean, value: Array<String>, cb: ProfileValueFormatter, button: LabeledModeControlledButton) {
        button.setCheckCb(cb)
        // Buttons always pass force as true, so their value is written even in edit mode.
        setModeValue(visible, editMode, value, button, true)
    }

    @JvmStatic
    fun bindProfileImage(contact: Contact, imageView: ProfileImageView, isThemeLight: Boolean, events: ImageListener) {
        var image: RefCountedHandle? = null
        val client = AppGlobals.client
        // A contact with a default image never reaches the picture cache. Otherwise the first
        // request passes the listener, and the fallback request through presenceState passes none.
        if (contact.hasDefaultImage()) {
            image = ProfileImageLoader.createProfileImage(isThemeLight, contact)
        } else if (client != null) {
            val settings = client.pictureCache as PictureCacheImpl
            image = settings.sendRequest(contact.toContactBase(), client.account.serverName, events, null, null)
            if (image == null) {
                val worker2 = client.presenceState as PictureCacheImpl
                image = worker2.sendRequest(contact.toContactBase(), client.account.serverName, null, null, null)
            }
        }
        // No handle from any source, including when there is no client, falls back to the loader
        // image.
        if (image == null) {
            setProfileImage(contact, imageView, isThemeLight)
            return
        }
        if (!imageView.hasTiles()) {
            imageView.setOnlyTileIcon(image, null)
        }
        image?.release()
    }

    @JvmStatic
    fun <T> setModeValue(visible: Boolean, editMode: Boolean, value: T, editableView: LabeledModeControlledView<T, *>, force: Boolean) {
        editableView.mode = if (editMode) LabeledModeControlledView.Mode.EDIT else LabeledModeControlledView.Mode.DISPLAY
        if (force || !editMode) {
            editableView.setValue(value)
        }
        if (!visible) editableView.setVisibility(View.GONE)
    }

    @JvmStatic
    fun setSpinnerValue(visible: Boolean, editMode: Boolean, value: Int, cb: ChoiceList, spinner: LabeledModeControlledIntSpinner, force: Boolean) {
        spinner.setSpinnerCb(cb)
        setModeValue(visible, editMode, value, spinner, force)
    }


    @JvmStatic
    fun setTextVisibility(bool: Boolean, text: CharSequence?, labelView: TextView?, textView: TextView?) {
        val visible = bool && !ImageUtils.isEmpty(text)
        if (textView != null) {
            if (visible) {
                textView.text = text
            }
            textView.visibility = if (visible) View.VISIBLE else View.GONE
        }
        labelView?.visibility = if (visible) View.VISIBLE else View.GONE

    }

    /**
     * Bounds contract for a view: touch and visible bounds may be null, and bounds can be set on
     * it.
     */
    interface ViewBoundsProvider {
        fun getTouchBounds(): Rect?
        fun getVisibleBounds(): Rect?
        fun setBounds(bounds: Rect)
        val isLayoutReady: Boolean
    }
}
