package com.seldezo.core;

import com.lanrinex.pocid.R;

/**
 * Dimension resource ids.
 */
public final class Dimens {
	public static final int icon_shadow_size = R.dimen.icon_shadow_size;
	public static final int contact_profile_icon_size_small = R.dimen.contact_profile_icon_size_small;
	public static final int contact_profile_icon_size_medium = R.dimen.contact_profile_icon_size_medium;
	public static final int contact_profile_icon_size_large = R.dimen.contact_profile_icon_size_large;
	public static final int contact_profile_icon_size_giant = R.dimen.contact_profile_icon_size_giant;

	private Dimens() {
	}
}
