package com.lanrinex.pocid.shared;

import com.lanrinex.pocid.R;

/**
 * The attribute arrays that the custom views hand to obtainStyledAttributes. Each is the
 * declare-styleable of the same name, so the views read its attributes by their position in it.
 */
public final class StyleableIds {
	public static final int[] BannerLayout = R.styleable.BannerLayout;
	public static final int[] ClearButtonEditText = R.styleable.ClearButtonEditText;
	public static final int[] ConstrainedButton = R.styleable.ConstrainedButton;
	public static final int[] ConstrainedFrameLayout = R.styleable.ConstrainedFrameLayout;
	public static final int[] FrameLayoutEx = R.styleable.FrameLayoutEx;
	public static final int[] LinearLayoutEx = R.styleable.LinearLayoutEx;
	public static final int[] ListViewEx = R.styleable.ListViewEx;
	public static final int[] RecyclerViewEx = R.styleable.RecyclerViewEx;
	public static final int[] RoundedFrameLayout = R.styleable.RoundedFrameLayout;
	public static final int[] ScrollViewEx = R.styleable.ScrollViewEx;
	public static final int[] SeekBarEx = R.styleable.SeekBarEx;
	public static final int[] SlidingLinearLayout = R.styleable.SlidingLinearLayout;
	public static final int[] StartShiftProfile = R.styleable.StartShiftProfile;
	public static final int[] TopicTextView = R.styleable.TopicTextView;
	public static final int[] TrackingButton = R.styleable.TrackingButton;

	private StyleableIds() {
	}
}
