package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

/** Используется для переопределения темы во время выполнения. */
public class a {

  // Это стандартные локальные атрибуты android:theme и app:theme ради совместимости
  private static final int[] a =
      new int[] {
          android.R.attr.theme,
          R.attr.theme
      };

  /**
   * Has one entry, so getResourceId(0, 0) below reads that attribute; adding entries ahead of it
   * would shift the index.
   */
  private static final int[] b_4 =
      new int[] {
          R.attr.materialThemeOverlay
      };

  /**
   * Возвращает контекст в оболочке ContextThemeWrapper, если атрибут переопределения
   * R.attr.materialThemeOverlay задан.
   *
   * @param originalContext Оригинальный контекст, атрибут подмены которого может быть
   *                        или не быть переопределён.
   * @param set Набор атрибутов с информацией об атрибуте переопределения.
   * @param defStyleAttr Ссылка на дефолтную стилевую атрибуцию.
   * @param defStyleRes Ссылка на дефолтный стиль ресурса.
   *
   * @return Вернёт контекст, смешанный с оболочкой ThemeWrapper, если атрибут
   * переопределения был обнаружен. Остальные атрибуты
   * темы вроде android:theme и app:theme присутствуют на оболочке при обнаружении. В противном
   * случае возвращается оригинальный контекст.
   */
  @NonNull
  public static Context a(
      @NonNull Context originalContext,
      @Nullable AttributeSet set,
      @AttrRes int defStyleAttr,
      @StyleRes int defStyleRes) {
    TypedArray typedArray =
        originalContext.obtainStyledAttributes(set, b_4, defStyleAttr, defStyleRes);
    // Gives 0 when the attribute is unset or not a resource reference, which sends the method down
    // the early return below.
    int themeOverlayId = typedArray.getResourceId(0, 0);
    // Recycled before either return path, so the array is released whether or not the context gets
    // wrapped.
    typedArray.recycle();

    // Wrap the context only if themeOverlayId is valid and the context hasn't already been wrapped
    // with the same themeOverlayId.
    boolean themeOverlayExists =
        (originalContext instanceof ContextThemeWrapper)
            && ((ContextThemeWrapper) originalContext).getThemeResId() == themeOverlayId;
    // Returning the same context when its theme id already matches keeps the same overlay from
    // being wrapped twice.
    if (themeOverlayId == 0 || themeOverlayExists) {
      return originalContext;
    }

    // ContextThemeWrapper создаёт новый экземпляр темы и не переопределяет существующий
    Context contextWithOverlay = new ContextThemeWrapper(originalContext, themeOverlayId);

    // Read android:theme and app:theme from the attribute set
    TypedArray themeArray = originalContext.obtainStyledAttributes(set, a);
    // Indices follow the order of array a: 0 is android:theme, 1 is the second entry.
    int androidThemeId = themeArray.getResourceId(0, 0);
    int appThemeId = themeArray.getResourceId(1, 0);
    themeArray.recycle();
    // The Android theme value takes precedence over the app theme value
    int compatibilityTheme = (androidThemeId != 0) ? androidThemeId : appThemeId;
    // Applied after the overlay with force true, so a theme set on the view wins over overlay
    // values it redefines.
    if (compatibilityTheme != 0) {
      // If the compatibility theme is not 0, apply it on top of the theme overlay
      contextWithOverlay.getTheme().applyStyle(compatibilityTheme, /* force= */ true);
    }
    // A new wrapper on every call that gets this far; the original context's theme is not
    // modified.
    return contextWithOverlay;
  }
}
