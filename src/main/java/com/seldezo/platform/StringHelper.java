package com.seldezo.platform;

/**
 * StringUtils under the name some callers use.
 */
public final class StringHelper extends StringUtils
{
	private StringHelper()
	{
	}
}
