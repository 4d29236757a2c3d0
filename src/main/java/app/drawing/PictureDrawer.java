/*
 * Callbacks for drawing onto an Android Canvas: a background and a border within optional bounds,
 * plus an element and a label keyed by an optional id. drawElement returns a value of the
 * element's own type, and the annotations mark which arguments may be null.
 */
package app.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface PictureDrawer {
    <T> T drawElement(@Nullable String id, @NonNull T element, @Nullable RectF elementBounds, @NonNull Canvas canvas, @Nullable RectF canvasBounds, @Nullable Paint paint);

    void drawBackground(@NonNull Canvas canvas, @Nullable RectF bounds);

    <T> void drawLabel(@Nullable String id, @NonNull T element, @NonNull Canvas canvas, @Nullable Paint paint);

    void drawBorder(@NonNull Canvas canvas, @Nullable RectF bounds);
}
