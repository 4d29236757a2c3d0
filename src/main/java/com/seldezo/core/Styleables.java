package com.seldezo.core;

import com.lanrinex.pocid.R;

/**
 * Styleable resource ids of the image views.
 */
public final class Styleables {
	public static final int[] ImageViewEx = R.styleable.ImageViewEx;
	public static final int ImageViewEx_imageViewExNormalAlpha = R.styleable.ImageViewEx_imageViewExNormalAlpha;
	public static final int ImageViewEx_imageViewExDisabledAlpha = R.styleable.ImageViewEx_imageViewExDisabledAlpha;

	public static final int[] ProfileImageView = R.styleable.ProfileImageView;
	public static final int ProfileImageView_profileImageViewBackColor = R.styleable.ProfileImageView_profileImageViewBackColor;
	public static final int ProfileImageView_profileImageViewSpacerColor = R.styleable.ProfileImageView_profileImageViewSpacerColor;
	public static final int ProfileImageView_profileImageViewSpacerWidth = R.styleable.ProfileImageView_profileImageViewSpacerWidth;
	public static final int ProfileImageView_profileImageViewCircular = R.styleable.ProfileImageView_profileImageViewCircular;
	public static final int ProfileImageView_retainCaches = R.styleable.ProfileImageView_retainCaches;

	private Styleables() {
	}
}
