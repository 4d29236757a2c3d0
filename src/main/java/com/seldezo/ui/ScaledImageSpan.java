/*
 * Image span sized from the font rather than from its own pixels. getSize sets the drawable's
 * bounds from the paint's ascent and the span's scale, and draw paints with those bounds, so it
 * depends on getSize having run first.
 */
package com.seldezo.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class ScaledImageSpan extends ImageSpan {
   private float scale;

   public ScaledImageSpan(float scale, Drawable drawable) {
      super(drawable);
      this.scale = scale;
   }

   @Override
   public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
      Paint.FontMetrics metrics = paint.getFontMetrics();
      Drawable drawable = this.getDrawable();
      canvas.save();
      // Moves the origin so the drawable's bottom edge sits on the baseline y.
      canvas.translate(x, y - drawable.getBounds().bottom);
      drawable.draw(canvas);
      canvas.restore();
   }

   // Height follows the scaled font ascent; width keeps the drawable's aspect ratio.
   @Override
   public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetrics) {
      Paint.FontMetrics metrics = paint.getFontMetrics();
      Drawable drawable = this.getDrawable();
      int width;
      int height;
      if (metrics != null) {
         int intrinsicWidth = drawable.getIntrinsicWidth();
         int intrinsicHeight = drawable.getIntrinsicHeight();
         // Ascent is negative, so its negation is the height above the baseline. E.g. scale 1.5
         // and ascent -20 give height 30, and a 40 by 20 drawable then gets width 60; the long
         // cast keeps the product from overflowing int.
         height = (int)(this.scale * -metrics.ascent);
         width = height;
         if (intrinsicWidth > 0 && intrinsicHeight > 0) {
            width = (int)((long)height * intrinsicWidth / intrinsicHeight);
         }
      } else {
         width = 0;
         height = 0;
      }

      if (drawable != null) {
         drawable.setBounds(0, 0, width, height);
      }

      return width;
   }
}
