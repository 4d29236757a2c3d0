/*
 * Receiver for profile image updates from ProfileImageCache: either a new data and mask pair, or
 * removal of the image.
 */
package com.seldezo.ui;

interface ProfileImageListener {
   void clear();

   void setImage(byte[] data, byte[] mask);
}
