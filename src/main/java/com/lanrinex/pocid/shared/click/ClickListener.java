/*
 * Forwards each click to one shared ClickCallback, passing the position fixed at construction as
 * sourceId, so a single callback can serve many views and tell them apart.
 */
package com.lanrinex.pocid.shared.click;

import android.view.View;

public final class ClickListener implements android.view.View.OnClickListener {
  public static interface ClickCallback {
    public void _internalCallbackOnClick(int sourceId, View view);
  }
  final ClickCallback callback;
  final int position;
  
  public ClickListener(ClickCallback callback, int position) {
    this.callback = callback;
    this.position = position;
  }
  
  @Override
  public void onClick(View view) {
    this.callback._internalCallbackOnClick(position, view);
  }
}
