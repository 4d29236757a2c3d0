package com.seldezo.core;

import com.lanrinex.pocid.R;

/**
 * View id resources of the progress dialog.
 */
public final class Ids {
	public static final int icon = R.id.icon;
	public static final int message = R.id.message;
	public static final int progress = R.id.progress;

	private Ids() {
	}
}
