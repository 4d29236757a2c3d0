/*
 * Item action that reports the picked position to the image-pick callback and then finishes the
 * picker activity.
 */
package com.seldezo.ui;

public final class ImagePickCallback implements ImagePickActivity.ItemAction {
    public final ImagePickActivity activity;
    public final ListViews.ImagePickCallback callback;
    public final int position;

    @Override
    public final void run() {
        ImagePickActivity activity = this.activity;
        ListViews.ImagePickCallback callback = this.callback;
        int position = this.position;
        // The callback runs before finish is called on the activity.
        callback.onImagePicked(position);
        activity.finish();
    }

    public ImagePickCallback(ImagePickActivity activity, ListViews.ImagePickCallback callback, int position) {
        this.activity = activity;
        this.callback = callback;
        this.position = position;
    }
}
