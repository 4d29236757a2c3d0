package com.seldezo.platform;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

/**
 * StringUtils under the name most callers use, with the screen's width and height besides.
 */
public final class ImageUtils extends StringUtils
{
	private ImageUtils()
	{
	}

	/**
	 * The screen width in the current orientation, in pixels, or 0 if it is not known.
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenWidth(Context context)
	{
		Display display = getDisplay(context);
		return display != null ? display.getWidth() : 0;
	}

	/**
	 * The screen height in the current orientation, in pixels, or 0 if it is not known.
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenHeight(Context context)
	{
		Display display = getDisplay(context);
		return display != null ? display.getHeight() : 0;
	}

	private static Display getDisplay(Context context)
	{
		if (context == null) return null;
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return windowManager != null ? windowManager.getDefaultDisplay() : null;
	}
}
