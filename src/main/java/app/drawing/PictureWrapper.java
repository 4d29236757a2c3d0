/*
 * Keeps a Picture and builds a new DrawablePicture around that same Picture each time
 * createDrawable is called.
 */
package app.drawing;

import android.graphics.Picture;
import android.graphics.RectF;

public class PictureWrapper {
    private Picture picture;

    PictureWrapper(Picture picture, RectF documentBounds) {
        this.picture = picture;
    }

    public DrawablePicture createDrawable() {
        return new DrawablePicture(this.picture);
    }
}
