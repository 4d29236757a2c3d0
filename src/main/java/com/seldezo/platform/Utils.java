package com.seldezo.platform;

import java.util.Locale;

/**
 * StringUtils under the name some callers use, with two more text helpers.
 */
public final class Utils extends StringUtils
{
	private Utils()
	{
	}

	public static boolean isNullOrEmpty(CharSequence s)
	{
		return isEmpty(s);
	}

	/**
	 * Upper case that does not depend on the device locale, so sorting keys compare alike.
	 */
	public static String toUpperCaseLexicographically(String s)
	{
		return s == null ? "" : s.toUpperCase(Locale.ROOT);
	}
}
