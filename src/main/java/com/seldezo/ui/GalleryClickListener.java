package com.seldezo.ui;

import android.view.View;

public final class GalleryClickListener implements View.OnClickListener {
	public GalleryClickListener(GalleryMenuAdapter menuAdapter) {
		this.menuAdapter = menuAdapter;
	}

	@Override
    public final void onClick(View v) {
		// The gallery is opened from the adapter's activity before the menu is dismissed.
		GalleryActivity.openGallery(menuAdapter.activity, false);
		menuAdapter.dismiss();
	}

	public final GalleryMenuAdapter menuAdapter;
}
