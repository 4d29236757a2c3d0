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
		// text is the cache directory path. Only files named as profile cache keys (ContactKeys.isValidKey) are deleted, and a
		// null listing deletes nothing.
		String token = text;
		LocalFileStore cacheDir = new LocalFileStore();
		cacheDir.setPath(token);
		String[] files = cacheDir.listFiles();
		if (files != null) {
			for (String file : files) {
				if (ContactKeys.isValidKey(file)) {
					cacheDir.deleteFile(file);
				}
			}
		}
	}
}
