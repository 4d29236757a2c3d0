package app.drawing;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

/**
 * Stand-in for the SVG library that the app carries under app.drawing (not served by any registry): a
 * drawable over the Picture that {@link c} records.
 */
public class DrawablePicture extends PictureDrawable {
    public DrawablePicture(Picture picture) {
        super(picture);
    }
}
