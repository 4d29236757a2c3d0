package com.seldezo.ui.camera;

import android.graphics.Bitmap;

public final class PreviewBitmapTask implements Runnable {
    public final CameraPreviewActivity.PreviewDelegate owner;
    public final Bitmap bitmap;

    public PreviewBitmapTask(CameraPreviewActivity.PreviewDelegate owner, Bitmap bitmap) {
        super();
        this.owner = owner;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        CameraPreviewActivity.PreviewDelegate owner = this.owner;
        Bitmap bitmap = this.bitmap;
        owner.getClass();
        // Skips a null bitmap, and also one that is the same object as the activity's currentBitmap.
        if (bitmap != null && owner.activity.currentBitmap != bitmap) {
            owner.activity.setPickedBitmap(bitmap);
        }
    }
}
