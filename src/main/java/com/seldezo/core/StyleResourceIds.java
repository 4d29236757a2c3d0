package com.seldezo.core;

import com.lanrinex.pocid.R;

/**
 * Dialog style resources, for the light (white) and dark (black) themes.
 */
public final class StyleResourceIds {
	public static final int Dialog_White = R.style.Dialog_White;
	public static final int Dialog_Black = R.style.Dialog_Black;

	private StyleResourceIds() {
	}
}
