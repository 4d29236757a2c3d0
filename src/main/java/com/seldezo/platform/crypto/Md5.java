/*
 * Static MD5 helpers that hash a whole array or a slice through native code, logging a warning
 * with a stack trace and returning null if the call throws.
 */
package com.seldezo.platform.crypto;

import app.text.TextBuilders;
import com.seldezo.client.core.LogKt;
import com.seldezo.platform.DeviceInfo;

public class Md5
{
	private static native byte[] nativeGet(byte[] data, int offset, int size);
	
	public static byte[] get(byte[] data)
	{
		try
		{
			// A null array fails on data.length inside the try, so it is logged and yields null.
			return nativeGet(data, 0, data.length);
		}
		catch (Throwable t)
		{
			LogKt.logWarning(TextBuilders.newBuilderWith("failed to generate md5\n").append(DeviceInfo.getStackTrace2()).toString());
		}
		
		return null;
	}
	
	public static byte[] get(byte[] data, int offset, int size)
	{
		try
		{
			return nativeGet(data, offset, size);
		}
		catch (Throwable t)
		{
			LogKt.logWarning(TextBuilders.newBuilderWith("failed to generate md5\n").append(DeviceInfo.getStackTrace2()).toString());
		}

		return null;
	}
}
