package com.seldezo.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.seldezo.client.core.LogKt;

/**
 * Returns the bundled silent WAV for any URI. Insert, query, update and delete change nothing.
 */
public class FileProviderAlert extends ContentProvider {

	public static final int DEFAULT_VALUE = 0;
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return DEFAULT_VALUE;
	}

	@Override
	public String getType(Uri uri) {
        // The type comes from the "wav" extension whatever the URI is, and falls back to a generic
        // binary type when MimeTypeMap has no entry.
        String extension = "wav";
        String r = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (r != null)
        	return r;
        return "application/octet-stream";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
		try {
			// Every URI and mode opens the same asset. A failure is logged, and null is returned.
			// The asset lies inside the package file, so its offset and length go with the descriptor.
			AssetFileDescriptor afd = SeldezoBaseApplication.getInstance().getAssets().openFd("snd/silence.wav");
			return afd;
		} catch (Throwable t) {
			LogKt.logError("Failed to open asset file", t);
		}
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return DEFAULT_VALUE;
	}
}
