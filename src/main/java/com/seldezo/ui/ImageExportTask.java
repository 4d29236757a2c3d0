package com.seldezo.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.seldezo.client.core.LogKt;
import com.seldezo.core.cache.DrawableSource;
import com.seldezo.core.cache.IconNode;
import com.seldezo.platform.App;
import com.seldezo.platform.ImageUtils;

import app.device.BackgroundTask;
import app.text.TextBuilders;
import app.text2.Strings;

/**
 * A background task that exports an image, first from its file and otherwise from its in-memory bitmap,
 * and then shows a toast with the result.
 * @param activity A reference to the gallery.
 * @param name A name for this task.
 * @param imageSource The image to export.
 * @param dateTaken If positive, the date given to the exported image.
 * @param dateAdded The date given to the exported image when dateTaken isn't positive.
 */
class ImageExportTask extends BackgroundTask {
    /**
     * The date written to the exported image is dateTaken when positive and dateAdded otherwise.
     */
    final long dateTaken;
    final long dateAdded;

    ImageExportTask(GalleryActivity activity, String name, IconNode imageSource, long dateTaken, long dateAdded) {
        super(name);
        this.activity = activity;
        this.imageSource = imageSource;
        this.dateTaken = dateTaken;
        this.dateAdded = dateAdded;
    }

    @Override
    protected void doWork() {
        String detail = null;


        // export an existing file
        String path = imageSource.getPath();
        // Picked once, before either export, so the bitmap fallback gets the same date as the file
        // export. For example, dateTaken 0 uses dateAdded.
        long date = dateTaken > 0 ? dateTaken : dateAdded;
        if (!ImageUtils.isEmpty(path)) {
            try {
                String imageUrl = ImageUtils.insertImageFromFile(activity, path, "image/jpeg", date);
                if (!ImageUtils.isEmpty(imageUrl))
                    LogKt.logVerbose("GALLERY: Exported image file (" + imageUrl + ")");
                else
                    detail = "file export returned empty url";
            } catch (Throwable e) {
                // Any failure is caught and recorded, so the in-memory bitmap is still tried.
                detail = TextBuilders.appendErrorDetail(e, new StringBuilder(), "; ");
            }
        } else {
            // An empty path is treated as a failure, so only the bitmap route is tried.
            detail = "unknown";
        }


        // Any non-null detail triggers the bitmap fallback. Only a non-empty URL from saveBitmap
        // resets detail to null.
        if (detail != null) {
            // export an in-memory bitmap
            DrawableSource s = imageSource.getDescriptor();
            Drawable image = s != null ? s.get() : null;
            if (image instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable)image).getBitmap();
                if (bitmap != null) {
                    try {
                        String imageUrl = ImageUtils.saveBitmap(activity, bitmap, date);
                        if (!ImageUtils.isEmpty(imageUrl)) {
                            LogKt.logVerbose("GALLERY: Exported image bitmap (" + imageUrl + ")");
                            detail = null;
                        } else
                            detail = "bitmap export returned empty url";
                    } catch (Throwable e) {
                        detail = TextBuilders.appendErrorDetail(e, new StringBuilder(), "; ");
                    }
                } else {
                    detail = "image doesn't store a bitmap";
                }
            } else if (s == null) {
                detail = "image stores null object";
            } else {
                detail = "image doesn't store a drawable";
            }
        }


        imageSource.getFirstChild();
        Strings strings = App.getNetworkFactory();


        // show a toast
        String toast;
        // detail is null only when one of the two exports returned a non-empty URL.
        if (detail != null) {
            LogKt.logWarning("GALLERY: Failed to export an image (" + detail + ")");
            toast = strings.getString("toast_image_save_failure");
        } else {
            toast = strings.getString("toast_image_save_success");
        }
        SeldezoBaseApplication app = SeldezoBaseApplication.getInstance();
        // The toast is handed to submitDelayed with no delay rather than shown from doWork itself.
        app.submitDelayed(new processNewImage(this, toast), 0);
    }

    final GalleryActivity activity;
    final IconNode imageSource;

    /**
     * Ends the export on the UI thread: the activity leaves its exporting state, its toolbar is
     * refreshed and the result toast is shown.
     */
    static final class processNewImage implements Runnable {
        final ImageExportTask task;
        final String toast;

        processNewImage(ImageExportTask task, String toast) {
            this.task = task;
            this.toast = toast;
        }

        @Override
        public void run() {
            GalleryActivity activity = task.activity;
            activity.exporting = false;
            activity.refreshStatus();
            Svc.showToast(toast, null);
        }
    }
}
