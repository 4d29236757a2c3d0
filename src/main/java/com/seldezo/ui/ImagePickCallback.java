package com.seldezo.ui;

public final class ImagePickCallback implements ImagePickActivity.ItemAction {
    public final ImagePickActivity activity;
    public final UiUtils.ImagePickCallback callback;
    public final int position;

    @Override
    public final void run() {
        ImagePickActivity activity = this.activity;
        UiUtils.ImagePickCallback callback = this.callback;
        int position = this.position;
        // The callback gets the position first, then the picker closes.
        callback.onImagePicked(position);
        activity.finish();
    }

    public ImagePickCallback(ImagePickActivity activity, UiUtils.ImagePickCallback callback, int position) {
        this.activity = activity;
        this.callback = callback;
        this.position = position;
    }
}
