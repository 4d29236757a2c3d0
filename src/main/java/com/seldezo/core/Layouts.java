package com.seldezo.core;

import com.lanrinex.pocid.R;

/**
 * Layout resources of the progress dialog.
 */
public final class Layouts {
	public static final int dialog_progress = R.layout.dialog_progress;

	private Layouts() {
	}
}
