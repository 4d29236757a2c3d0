/*
 * Holds static helpers keyed on an image-pick callback, some paired with a menu dialog; the class
 * keeps no state.
 */
package com.seldezo.ui;

public final class ImagePickUtils {
   public static void attachAdapter(ListViews.ImagePickCallback callback, MenuDialog dialog) {
   }

   public static void detachAdapter(ListViews.ImagePickCallback callback, MenuDialog dialog) {
   }

   public static boolean isAvailable(ListViews.ImagePickCallback callback) {
      return false;
   }
}
