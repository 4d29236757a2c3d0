/*
 * Deletes the given file through FileLock and writes its path and the boolean result to the debug
 * log, whatever the outcome.
 */
package com.seldezo.ui;

import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.FileLock;

import java.io.File;

public final class TempImageDeleter implements Runnable {

	public TempImageDeleter(File file) {
		this.file = file;
	}

	public final File file;

	@Override
	public void run() {
		File file = this.file;
		boolean result = FileLock.deleteFile(file.getPath());
		AppGlobals.getLogger().logDebug("(IMAGE) Deleted temp image at " + file + ", result: " + result);
	}

}
