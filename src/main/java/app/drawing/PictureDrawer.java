package app.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Drawing hooks on a Canvas; drawElement returns the same type as the element passed in.
 */
public interface PictureDrawer {
    <T> T drawElement(@Nullable String str, @NonNull T t, @Nullable RectF rectF, @NonNull Canvas canvas, @Nullable RectF rectF2, @Nullable Paint paint2);

    void drawBackground(@NonNull Canvas canvas, @Nullable RectF rectF);

    <T> void drawLabel(@Nullable String str, @NonNull T t, @NonNull Canvas canvas, @Nullable Paint paint);

    void drawBorder(@NonNull Canvas canvas, @Nullable RectF rectF);
}
