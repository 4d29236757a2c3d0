package com.seldezo.ui.camera.cropping;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Waits for the content view's first layout with a size, then caps the crop view at that size
 * and removes itself.
 */
class CropLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	private final CameraCropActivity activity;
	private final View root;

	CropLayoutListener(CameraCropActivity activity, View root) {
		this.activity = activity;
		this.root = root;
	}

	@Override
	public void onGlobalLayout() {
		if ((root.getWidth() <= 0) || (root.getHeight() <= 0))
			return;
		root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		CropImageView view = activity.cropImageView;
		if (view != null) {
			view.setMaxHeight(root.getHeight());
			view.setMaxWidth(root.getWidth());
		}
	}
}
