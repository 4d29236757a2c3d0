/*
 * Implements the image-picker callback for a StartShiftProfile avatar. A picked image is cropped
 * square, copied and handed to every profile listener. The single extra menu item is offered only
 * when the profile already has a bitmap, and it deletes that bitmap. Menu attachment and the
 * camera check are delegated to ImagePickUtils.
 */
package com.seldezo.ui.shareddevicesplugin

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import app.events.Event
import com.seldezo.core.cache.IconHelper
import com.seldezo.platform.App
import com.seldezo.platform.ImageUtils
import com.seldezo.ui.ImagePickUtils
import com.seldezo.ui.ListViews
import com.seldezo.ui.MenuDialog
import com.seldezo.ui.SeldezoActivity

class ProfileImageCallback(private val profile: StartShiftProfile) : ListViews.ImagePickCallback {
    /**
     * The cast throws if the profile context is not a SeldezoActivity.
     */
    override fun getActivity(): Activity? = profile.context as SeldezoActivity

    override fun getTitle(): CharSequence? = App.networkFactory.getString("select_image")

    override fun getType(): ListViews.ImageSource? = ListViews.ImageSource.ALL_CAMERA

    override fun isAvailable(): Boolean = false

    override fun getMaxImageSize(): Int = 960

    /**
     * Exactly one extra item, the delete entry, appears while the profile holds a bitmap, and none
     * appears otherwise.
     */
    override fun getExtraItemCount(): Int =
        if (profile.getBitmap() == null) 0 else 1

    override fun getExtraItemTitle(index: Int): CharSequence? {
        return App.networkFactory.getString("delete_picture")
    }

    override fun isEnabled(): Boolean = true

    override fun isProfileOnly(): Boolean = true

    override fun showError(text: CharSequence) {
    }

    override fun getExtraItemIcon(index: Int): Drawable? {
        return IconHelper.IconFactory.loadDrawable("ic_delete")!!
    }

    /**
     * Handles the delete entry without checking index. The old bitmap is recycled before the
     * reference is cleared, and then listeners receive null with saveToGallery false.
     */
    override fun onImagePicked(index: Int) {
        profile.getBitmap()?.recycle()
        profile.clearBitmap(null)
        profile.invalidate()
        for (listener in profile.getListeners()) {
            listener.onBitmapChanged(null, false)
        }
    }

    override fun onFailed() {
    }

    /**
     * Returns true in every handled case, including a failed crop or copy, after warning or
     * logging. Listeners receive an immutable copy, so recycling the cropped bitmap in finally
     * does not affect it. The caller's bitmap is recycled only when cropping produced a different
     * object.
     */
    override fun onImagePicked(cutBitmap: Bitmap, saveToGallery: Boolean, tag: Long): Boolean {
        val cutSquareBitmap = ImageUtils.cropToSquare(cutBitmap)
        if (cutSquareBitmap == null) {
            App.coreSettings.warn("failed to create a cut bitmap")
            return true
        }
        try {
            // Falls back to ARGB_8888 when the cropped bitmap reports no config.
            val avatar = cutSquareBitmap.copy(cutSquareBitmap.config ?: Bitmap.Config.ARGB_8888, false)
            if (avatar == null) {
                App.coreSettings.warn("failed to create a copy of a cut bitmap")
                return true
            }
            for (listener in profile.getListeners()) {
                listener.onBitmapChanged(avatar, saveToGallery)
            }
            return true
        } catch (e: OutOfMemoryError) {
            App.coreSettings.error("failed to create a copy of a cut bitmap", e)
            return true
        } finally {
            if (cutSquareBitmap != cutBitmap) {
                cutSquareBitmap.recycle()
            }
        }
    }

    override fun acceptsMessage(event: Event): Boolean {
        return false
    }

    override fun isCameraOnly(): Boolean = ImagePickUtils.isAvailable(this)

    override fun attachMenu(menu: MenuDialog) = ImagePickUtils.attachAdapter(this, menu)

    override fun detachMenu(menu: MenuDialog) = ImagePickUtils.detachAdapter(this, menu)
}
