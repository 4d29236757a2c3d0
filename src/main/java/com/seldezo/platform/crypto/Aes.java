/*
 * Java wrapper over a native AES implementation. A static block runs the native config once per
 * class load and logs failure. Each instance sets up its own native state, and each public method
 * forwards to its native counterpart. Any Throwable is swallowed and turned into false, null or 0,
 * so callers learn of failure only from the return value.
 */
package com.seldezo.platform.crypto;

import com.seldezo.client.core.LogKt;

public class Aes
{
	static
	{
		try
		{
			if (!nativeConfig())
				LogKt.logWarning("Failed to initialize aes class (config call failed)");
		}
		catch (Throwable t)
		{
			LogKt.logError("Failed to initialize aes class", t);
		}
	}
	
    private static native boolean nativeConfig();
    private native void nativeSetup();
    private native void nativeFinalize();
    private native void nativeRelease();
    private native boolean nativeGenerateKey();
    private native boolean nativeSetKey(byte[] key);
    private native byte[] nativeGetKey();
    private native int nativeGetBlockSize();
    private native byte[] nativeEncrypt(byte[] data, int offset, int size, int options);
    private native byte[] nativeDecrypt(byte[] data, int offset, int size);
    private native boolean nativeIsValid();
    
	/**
	 * Not read or written by the Java code here; the native methods keep their per-instance state
	 * through it.
	 */
	private long nativeAes;
	
	/**
	 * Setup failure is silent; isValid() is how a caller can check it.
	 */
	public Aes()
	{
		try
		{
			nativeSetup();
		}
		catch (Throwable t)
		{
		}
	}
	
	/**
	 * Explicit release of native resources, separate from the native finalize run by finalize().
	 */
	public void Release()
	{
		try
		{
			nativeRelease();
		}
		catch (Throwable t)
		{
		}
	}

	public boolean generateKey()
	{
		try
		{
			return nativeGenerateKey();
		}
		catch (Throwable t)
		{
			return false;
		}
	}
	
	public boolean setKey(byte[] key)
	{
		try
		{
			return nativeSetKey(key);
		}
		catch (Throwable t)
		{
			return false;
		}
	}
	
	public byte[] getKey()
	{
		try
		{
			return nativeGetKey();
		}
		catch (Throwable t)
		{
			return null;
		}
	}
	
	public int getBlockSize()
	{
		try
		{
			return nativeGetBlockSize();
		}
		catch (Throwable t)
		{
			return 0;
		}
	}
	
	/**
	 * offset and size select the slice of data to encrypt; options is passed to native code
	 * unchanged.
	 */
	public byte[] encrypt(byte[] data, int offset, int size, int options)
	{
		try
		{
			return nativeEncrypt(data, offset, size, options);
		}
		catch (Throwable t)
		{
			return null;
		}
	}
	
	public byte[] decrypt(byte[] data, int offset, int size)
	{
		try
		{
			return nativeDecrypt(data, offset, size);
		}
		catch (Throwable t)
		{
			return null;
		}
	}
	
	public boolean isValid()
	{
		try
		{
			return nativeIsValid();
		}
		catch (Throwable t)
		{
			return false;
		}
	}
	
    @Override
    public void finalize()
    {
        try
        {
            nativeFinalize();
        }
        catch (Throwable t)
        {
        }
	}
}
