package com.seldezo.ui.binding

import android.graphics.Bitmap
import android.view.View
import com.seldezo.ui.ProgressButton
import com.seldezo.ui.shareddevicesplugin.BitmapChangeListener
import com.seldezo.ui.shareddevicesplugin.StartShiftProfile

/**
 * The binding adapters that the generated layout bindings call for the app's own view attributes.
 */
object BindingAdapters {

    /** A disabled view takes no input, e.g. while the screen is connecting. */
    @JvmStatic
    fun setDisabled(view: View, disabled: Boolean) {
        view.isEnabled = !disabled
    }

    @JvmStatic
    fun setShowProgress(button: ProgressButton, show: Boolean) {
        button.setShowProgress(show)
    }

    /** True asks for the input focus once the view is bound. */
    @JvmStatic
    fun setAutoFocus(view: View, focus: Boolean) {
        if (focus) {
            view.requestFocus()
        }
    }

    /** A view that is not visible takes no room (GONE). */
    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Swaps the listener bound before for the new one. */
    @JvmStatic
    fun setOnBitmapChangeListener(view: StartShiftProfile, old: BitmapChangeListener?, listener: BitmapChangeListener?) {
        if (old != null) {
            view.removeListener(old)
        }
        if (listener != null) {
            view.addListener(listener)
        }
    }

    @JvmStatic
    fun setLightTheme(view: StartShiftProfile, light: Boolean) {
        view.setLightTheme(light)
    }

    @JvmStatic
    fun setBitmap(view: StartShiftProfile, bitmap: Bitmap?) {
        view.setBitmap(bitmap)
    }
}
