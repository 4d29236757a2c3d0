/*
 * Static hub that passes a profile image, as a data and mask pair, to each registered
 * ProfileImageListener. If setImage runs while no listener is registered, the pair is kept
 * instead, and flushPending later delivers it once to the listeners registered by then. clear
 * tells every listener to drop its image. Every method locks on the class, so registration,
 * delivery and removal never interleave.
 */
package com.seldezo.ui;

import com.seldezo.client.core.LogKt;

import java.util.ArrayList;

final class ProfileImageCache {
   private static final ArrayList<ProfileImageListener> listeners = new ArrayList<>();
   // Image set while no listener was registered, delivered later by flushPending().
   private static byte[] pendingImageData;
   /**
    * Pairs with pendingImageData; flushPending delivers only when both are non-null and resets
    * both afterwards.
    */
   private static byte[] pendingImageMask;

   static void addListener(ProfileImageListener listener) {
      synchronized (ProfileImageCache.class) {
         listeners.add(listener);
      }
   }

   static synchronized boolean flushPending() {
      if (pendingImageData != null && pendingImageMask != null) {
         for (ProfileImageListener listener : listeners) {
            listener.setImage(pendingImageData, pendingImageMask);
         }

         pendingImageMask = null;
         pendingImageData = null;
         return true;
      } else {
         return false;
      }
   }

   static void clear() {
      synchronized (ProfileImageCache.class) {
         LogKt.logVerbose("(PROFILE) Removing image");

         for (ProfileImageListener listener : listeners) {
            listener.clear();
         }
      }
   }

   static void removeListener(ProfileImageListener listener) {
      synchronized (ProfileImageCache.class) {
         int index = listeners.indexOf(listener);
         // A listener that is not in the list is ignored; only the first equal entry is removed.
         if (index >= 0) {
            listeners.remove(listener);
         }
      }
   }

   static void setImage(byte[] data, byte[] mask) {
      synchronized (ProfileImageCache.class) {
         LogKt.logVerbose("(PROFILE) Setting new image");
         if (listeners.size() != 0) {
            for (ProfileImageListener listener : listeners) {
               listener.setImage(data, mask);
            }
         } else {
            pendingImageData = data;
            pendingImageMask = mask;
         }
      }
   }
}
