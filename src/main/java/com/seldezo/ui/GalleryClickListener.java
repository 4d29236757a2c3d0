package com.seldezo.ui;

import android.view.View;

public final class GalleryClickListener implements View.OnClickListener {
	public GalleryClickListener(GalleryMenuAdapter menuAdapter) {
		this.menuAdapter = menuAdapter;
	}

	@Override
    public final void onClick(View v) {
		// The current image gets a down vote before the menu is dismissed.
		GalleryActivity.voteCurrentImage(menuAdapter.activity, false);
		menuAdapter.dismiss();
	}

	public final GalleryMenuAdapter menuAdapter;
}
