/*
 * Runnable that passes a captured bitmap to CameraCaptureActivity.onImageChosen for the callback's
 * activity, and skips a null bitmap.
 */
package com.seldezo.ui.camera;

import android.graphics.Bitmap;

public final class CaptureBitmapTask implements Runnable {
    public final CameraCaptureActivity.CaptureCallback owner;
    public final Bitmap bitmap;

    public CaptureBitmapTask(CameraCaptureActivity.CaptureCallback owner, Bitmap bitmap) {
        super();
        this.owner = owner;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        CameraCaptureActivity.CaptureCallback owner = this.owner;
        Bitmap bitmap = this.bitmap;
        // Throws NullPointerException when owner is null, before the bitmap is checked.
        owner.getClass();
        if (bitmap != null) {
            CameraCaptureActivity.onImageChosen(owner.activity, bitmap);
        }
    }
}
