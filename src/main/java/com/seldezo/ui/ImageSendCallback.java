/*
 * Image picker callback for sending a photo into a channel. The picker reads its title, source and
 * size limit from it, and onImagePicked turns the picked bitmap into a full JPEG and a small
 * thumbnail and sends both through the client as a file message. Most other hooks return fixed
 * values, and the menu hooks delegate to ImagePickUtils. The send happens only while the client's
 * current channel name still equals userId, so a picture picked after that channel stopped being
 * current is dropped.
 */
package com.seldezo.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.seldezo.client.core.ClientCore;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;

import app.events.Event;
import app.roster.ChannelUser;
import app.roster.Contact;
import app.text2.Strings;

class ImageSendCallback implements ListViews.ImagePickCallback {

    /**
     * title is stored as userId and text as tag; tag and listener go unchanged to sendFileMessage.
     */
    ImageSendCallback(WidgetManager owner, int largestSize, String title, int quality, Contact contact, String text, ChannelUser listener) {
        this.owner = owner;
        this.maxSize = largestSize;
        this.userId = title;
        this.quality = quality;
        this.contact = contact;
        this.tag = text;
        this.listener = listener;
    }

    final WidgetManager owner;
    final int maxSize;
    final String userId;
    final int quality;
    final Contact contact;
    final String tag;
    final ChannelUser listener;

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isProfileOnly() {
        return false;
    }

    @Override
    public boolean isCameraOnly() {
        return false;
    }

    @Override
    public int getExtraItemCount() {
        return 0;
    }

    @Override
    public CharSequence getTitle() {
        Strings strings = AppGlobals.getNetworkFactory();
        return strings.getString("menu_send_image");
    }

    @Override
    public CharSequence getExtraItemTitle(int index) {
        return null;
    }

    @Override
    public Drawable getExtraItemIcon(int index) {
        return null;
    }

    @Override
    public void onImagePicked(int textSize) {
    }

    @Override
    public void showError(CharSequence message) {
        owner.showPopup(message);
    }

    @Override
    public ListViews.ImageSource getType() {
        return ListViews.ImageSource.CAMERA;
    }

    @Override
    public boolean onImagePicked(Bitmap bitmap, boolean isCapturedFromCamera, long timeStamp) {
        // A null bitmap still returns true, the same as a sent image, but nothing is sent.
        if (bitmap == null) {
            return true;
        }
        ClientCore seldezoClient = SeldezoClientHelper.getClient();
        if (userId.equals(seldezoClient.getChannelName())) {
            // The scaled copy is recycled after compression only when scaling produced a new
            // bitmap; recycling the caller's own bitmap would break the thumbnail step, which
            // still reads it.
            Bitmap scaledBitmap = ImageUtils.scaleBitmap(bitmap, maxSize, false);
            byte[] imageData = ImageUtils.compressToJpegBytes(scaledBitmap, quality);
            if (scaledBitmap != bitmap) {
                scaledBitmap.recycle();
            }
            // The thumbnail is scaled from the original bitmap, not the scaled copy, to the side
            // that scaledMaxSide derives with 160 as its limit.
            int thumbSize = ImageUtils.scaledMaxSide(bitmap.getWidth(), bitmap.getHeight(), 160);
            Bitmap thumbBitmap = ImageUtils.scaleBitmap(bitmap, thumbSize, false);
            byte[] thumbData = ImageUtils.compressToJpegBytes(thumbBitmap, 20480);
            if (thumbBitmap != bitmap) {
                thumbBitmap.recycle();
            }
            String source = isCapturedFromCamera ? "camera" : "library";
            seldezoClient.sendFileMessage(contact, thumbData, imageData, source, timeStamp, "image/jpeg", tag, listener);
        }
        return true;
    }

    @Override
    public void onFailed() {
    }

    @Override
    public Activity getActivity() {
        return null;
    }

    @Override
    public int getMaxImageSize() {
        // Lets the picker deliver images up to half again the send size, for example 1500 for a
        // maxSize of 1000, which onImagePicked then scales down to maxSize.
        return maxSize * 3 / 2;
    }

    @Override
    public void attachMenu(MenuDialog adapter) {
        ImagePickUtils.attachAdapter(this, adapter);
    }

    @Override
    public void detachMenu(MenuDialog adapter) {
        ImagePickUtils.detachAdapter(this, adapter);
    }

    @Override
    public boolean isAvailable() {
        return ImagePickUtils.isAvailable(this);
    }

    @Override
    public boolean acceptsMessage(Event e) {
        return false;
    }
}
