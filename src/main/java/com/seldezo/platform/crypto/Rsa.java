/*
 * Java wrapper over a native RSA implementation. A static block runs the native config once per
 * class load and logs failure, and the constructor creates per-instance native state. Each public
 * method forwards to its native counterpart. Any Throwable, including a missing native library, is
 * swallowed and turned into false or null, so callers learn of failure only from the return value.
 * Keys are either generated or restored from DER strings, and sign returns a String that verify
 * takes back along with a byte slice.
 */
package com.seldezo.platform.crypto;

import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.LogKt;

public class Rsa
{
	static
	{
		try
		{
			if (!nativeConfig())
				LogKt.logWarning("Failed to initialize rsa class (config call failed)");
		}
		catch (Throwable t)
		{
			LogKt.logError("Failed to initialize rsa class", t);
		}
	}
	
    private static native boolean nativeConfig();
    private native void nativeSetup();
    private native void nativeFinalize();
    private native void nativeRelease();
    private native boolean nativeGenerateKeyPair(int keysize);
    private native boolean nativeRestorePrivateKey(String der);
    private native boolean nativeRestorePublicKey(String der);
    private native String nativeSerializePublicKey();
    private native byte[] nativeEncryptWithPublicKey(byte[] data);
    private native byte[] nativeDecryptWithPrivateKey(byte[] data);
    private native String nativeSign(byte[] data);
    private native boolean nativeVerify(byte[] data, int offset, int size, String signature);

    private native boolean nativeIsValid();
    
	/**
	 * Not read or written by the Java code here; the native methods keep their per-instance key
	 * state through it.
	 */
	private long nativeRsa;
	
	/**
	 * A failed setup is silent here; callers can check it through isValid().
	 */
	public Rsa()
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
	
	public boolean generateKeyPair()
	{
		try
		{
			// Key size comes from the crypto connection at call time. If that lookup throws, the failure is
			// caught and false is returned.
			return nativeGenerateKeyPair(Analytics.getConnection().getStatus());
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	/**
	 * Returns false on native failure or on any exception, leaving the caller to pick another key
	 * source.
	 */
	public boolean restorePrivateKey(String der)
	{
		try
		{
			return nativeRestorePrivateKey(der);
		}
		catch (Throwable t)
		{
			return false;
		}
	}
	
	public boolean restorePublicKey(String der)
	{
		try
		{
			return nativeRestorePublicKey(der);
		}
		catch (Throwable t)
		{
			return false;
		}
	}
	
	/**
	 * Returns null on failure, so callers must check before sending the key.
	 */
	public String serializePublicKey()
	{
		try
		{
			return nativeSerializePublicKey();
		}
		catch (Throwable t)
		{
			return null;
		}
	}
	
	public byte[] encryptWithPublicKey(byte[] input)
	{
		try
		{
			return nativeEncryptWithPublicKey(input);
		}
		catch (Throwable t)
		{
			return null;
		}
	}
	
	public byte[] decryptWithPrivateKey(byte[] input)
	{
		try
		{
			return nativeDecryptWithPrivateKey(input);
		}
		catch (Throwable t)
		{
			return null;
		}
	}
	
	/**
	 * The signature is returned as a String and is checked by verify(); null means signing failed.
	 */
	public String sign(byte[] data)
	{
		try
		{
			return nativeSign(data);
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	/**
	 * Only the bytes from offset to offset+size are checked against the signature; any exception
	 * reads as a failed check.
	 */
	public boolean verify(byte[] data, int offset, int size, String signature)
	{
		try
		{
			return nativeVerify(data, offset, size, signature);
		}
		catch (Throwable t)
		{
			return false;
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
