package app.drawing;

import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

/**
 * Stand-in for the SVG library that the app carries under app.drawing (not served by any registry): a
 * drawable over the Picture that {@link c} records, drawn scaled to the drawable's bounds.
 */
public class DrawablePicture extends PictureDrawable {
    public DrawablePicture(Picture picture) {
        super(picture);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPicture(getPicture(), getBounds());
    }
}
