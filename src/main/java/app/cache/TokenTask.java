package app.cache;

import app.device.LocalFileStore;

import com.seldezo.core.Action;

public final class TokenTask implements Action {

	public final String text;

	public TokenTask(String text) {
		this.text = text;
	}

	@Override
	public final void run() {
		// text is the cache directory path. Only files CacheFileNames accepts are deleted, and a
		// null listing deletes nothing.
		String token = text;
		LocalFileStore cacheDir = new LocalFileStore();
		cacheDir.setPath(token);
		String[] files = cacheDir.listFiles();
		if (files != null) {
			for (String file : files) {
				if (CacheFileNames.isCacheFile(file)) {
					cacheDir.deleteFile(file);
				}
			}
		}
	}
}
