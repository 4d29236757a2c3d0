package com.seldezo.ui;

import android.view.View;

/**
 * Thumb-up button of the gallery's rate menu row: votes the current image up, then closes the menu.
 */
public final class GalleryDoneClickListener implements View.OnClickListener {
	public GalleryDoneClickListener(GalleryMenuAdapter menuAdapter) {
		this.menuAdapter = menuAdapter;
	}

	@Override
	public final void onClick(View v) {
		GalleryActivity.voteCurrentImage(menuAdapter.activity, true);
		menuAdapter.dismiss();
	}

	public final GalleryMenuAdapter menuAdapter;
}
