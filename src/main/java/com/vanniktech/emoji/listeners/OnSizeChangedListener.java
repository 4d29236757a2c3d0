/*
 * Callback interface that receives a single width value measured in pixels.
 */
package com.vanniktech.emoji.listeners;

import androidx.annotation.Px;

public interface OnSizeChangedListener {

    void onSizeChanged(@Px int width);
}
