/*
 * Implements KeyValueStore on two backends: named files in the application's files directory, for
 * byte values, sizes, existence checks, renames, deletes and listings, and one private
 * SharedPreferences file for string and int keys. One instance, created when the class loads, is
 * shared through getInstance. File writes go through replaceFile, which fills a single temp file
 * and renames it onto the target under the class lock, so a failed write never replaces the
 * target. Preference edits are built under the instance lock and handed to applyChanges outside
 * it.
 */
package com.seldezo.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.seldezo.client.core.LogKt;
import com.seldezo.core.AudioUtils;
import com.seldezo.core.KeyValueStore;
import com.seldezo.ui.SeldezoBaseApplication;

import app.device.PathUtils;

import java.io.File;
import java.io.RandomAccessFile;

public class AppStorage implements KeyValueStore {

	/**
	 * Chosen once when the class loads, so a later change in AppInfo.isAppReady() does not switch
	 * the preferences file during this process.
	 */
	private static final String preferencesName = AppInfo.isAppReady() ? "ptt_preferences" : "preferences";
	private static final KeyValueStore INSTANCE = new AppStorage();

	/**
	 * apply() only queues the disk write, so true means the edit was accepted in memory, not that
	 * it reached storage; a throw is logged with the key and reported as false.
	 */
	private boolean applyChanges(Editor editor, String key) {
		try {
			editor.apply();
		} catch (Throwable e) {
			LogKt.logError("Failed to save value of " + key, e);
			return false;
		}

		return true;
	}
	
	/**
	 * Returns current app preferences store instance.
	 */
	public static KeyValueStore getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Writes either the single buffer or all non-empty chunks to a temporary
	 * file and then renames it to the specified name. The temporary file is
	 * deleted if it couldn't be written.
	 */
	private static synchronized boolean replaceFile(String oldFileName, byte[] bytes, byte[][] chunks) {
		// Without a files directory nothing can be written, and the result is false.
		File path = SeldezoBaseApplication.getInstance().getFilesDir();
		if (path == null) {
			return false;
		}
		
		try {
			// Every call uses the same temp name, so the writes take turns (synchronized): the picture caches write a
			// profile picture's two sizes at once.
			String tmpName = "tmp";
			boolean success = false;
			File tmpFile = new File(path, tmpName);
			try {
				// "rw" creates the temp file if it is absent; setLength(0) below drops bytes left
				// over from an earlier, longer write.
				RandomAccessFile raf = new RandomAccessFile(tmpFile, "rw");
				try {
					raf.setLength(0);
					// A non-null bytes wins over chunks; if both are null or empty, the target
					// becomes an empty file. Example: chunks {a (3 bytes), null, empty, b (2
					// bytes)} give a 5-byte file holding a then b.
					if (bytes != null) {
						if (bytes.length > 0) {
							raf.write(bytes);
						}
					} else if (chunks != null) {
						for (byte[] chunk : chunks) {
							if ((chunk != null) && (chunk.length > 0)) {
								raf.write(chunk);
							}
						}
					}
					// Set only after every write has finished; an exception on open, write or
					// close leaves it false.
					success = true;
				} finally {
					raf.close();
				}
			} catch (Throwable err) {
			}
			try {
				if (success) {
					// The result of renameTo is returned; on a failed write the temp file is
					// deleted instead and the result is false.
					return tmpFile.renameTo(new File(path, oldFileName));
				} else {
					tmpFile.delete();
				}
			} catch (Throwable e) {
			}
		} catch (Throwable ignore) {
		}
		
		return false;
	}

	// Implementation of KeyValueStore

	@Override
	public boolean contains2(String name) {
		try {
			File path = SeldezoBaseApplication.getInstance().getFilesDir();
			if (path != null) {
				File file = new File(path, name);
				// Deletes the named file; true only when a file existed there and was removed.
				return file.delete();
			}
		} catch (Throwable e) {
			// do nothing
		}

		return false;
	}

	@Override
	public long getLong(String name) {
		// Empty names, "." and ".." give 0; File.length() also gives 0 for a missing file, so 0
		// does not tell an absent file from an empty one.
		if ((ImageUtils.isEmpty(name)) || (ImageUtils.isEmpty(name)) || (name.equals(".")) || (name.equals(".."))) {
			return 0;
		}

		File path = SeldezoBaseApplication.getInstance().getFilesDir();
		if (path != null) {
			try {
				File file = new File(path, name);
				return file.length();
			} catch (Throwable e) {
				return 0;
			}
		}

		return 0;
	}

	@Override
	public boolean putString(String from, String to) {
		if (ImageUtils.isEmpty(from)) {
			return false;
		}

		File path = SeldezoBaseApplication.getInstance().getFilesDir();
		if (path != null) {
			try {
				File fromFile = new File(path, from);
				File toFile = new File(path, to);
				return fromFile.renameTo(toFile);
			} catch (Throwable err) {
				// do nothing
			}
		}

		return false;
	}

	@Override
	public String getString2(String name) {
		if (ImageUtils.isEmpty(name)) {
			return "";
		}

		File path = SeldezoBaseApplication.getInstance().getFilesDir();
		if (path != null) {
			return PathUtils.joinPath(path.getAbsolutePath(), name);
		}

		return "";
	}

	@Override
	public boolean isFlagSet(String name) {
		try {
			File path = SeldezoBaseApplication.getInstance().getFilesDir();
			if (path != null) {
				File file = new File(path, name);
				return file.exists();
			}
		} catch (Throwable e) {
			// do nothing
		}

		return false;
	}

	@Override
	public byte[] getBytes(String name) {
		try {
			File path = SeldezoBaseApplication.getInstance().getFilesDir();
			if (path == null) {
				return null;
			}
			File file = new File(path, name);
			try {
				RandomAccessFile raf = new RandomAccessFile(file, "r");
				try {
					// A zero-length file, a missing file, or a single read() that returns fewer
					// bytes than the length all end in null.
					int len = (int)raf.length();
					if (len > 0) {
						byte[] res = AudioUtils.allocateBytes(len);
						int rd = raf.read(res, 0, len);
						if (len == rd) {
							return res;
						}
					}
				} finally {
					raf.close();
				}				
			} catch (Throwable err) {
				// do nothing
			}
		} catch (Throwable ignore) {
		}
		
		return null;
	}

	/**
	 * The file that holds the value stored under name, or null with no files folder.
	 */
	public String getPath(String name) {
		File path = SeldezoBaseApplication.getInstance().getFilesDir();
		return path == null ? null : new File(path, name).getPath();
	}

	@Override
	public boolean getBytesArray(String name, byte[][] chunks) {
		return replaceFile(name, null, chunks);
	}

	@Override
	public boolean putBytes(String name, byte[] bytes) {
		return replaceFile(name, bytes, null);
	}

	@Override
	public String[] getStringArray(String pattern) {
		try {
			File path = SeldezoBaseApplication.getInstance().getFilesDir();
			if (path != null) {
				PrefixFileFilter f = new PrefixFileFilter(pattern);
				// Returns bare names, not paths; File.list returns null on an I/O failure, as this
				// method does when there is no files directory.
				return path.list(f);
			}
		} catch (Throwable err) {
		}
		
		return null;
	}

	@Override
	public boolean hasKey(String key) {
		if (ImageUtils.isEmpty(key)) {
			return false;
		}

		SharedPreferences store = SeldezoBaseApplication.getInstance().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		return store.contains(key);
	}

	@Override
	public boolean putStringIfAbsent(String key, String value) {
		if (ImageUtils.isEmpty(key)) {
			return false;
		}

		Editor editor = null;
		// Only building the edit is locked; the apply call runs after the lock is released.
		synchronized (this) {
			SharedPreferences store = SeldezoBaseApplication.getInstance().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
			editor = store.edit();
			editor.putString(key, (value == null) ? "" : value);
		}
		return applyChanges(editor, key);
	}

	@Override
	public boolean setInt(final String key, int value) {
		if (ImageUtils.isEmpty(key)) {
			return false;
		}

		Editor editor = null;
		synchronized (this) {
			SharedPreferences store = SeldezoBaseApplication.getInstance().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
			editor = store.edit();
			editor.putInt(key, value);
		}
		return applyChanges(editor, key);
	}

	@Override
	public int getInt2(String key, int def) {
		if (ImageUtils.isEmpty(key)) {
			return def;
		}

		try {
			SharedPreferences store = SeldezoBaseApplication.getInstance().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
			// If the key holds a value of another type, getInt throws ClassCastException, which is
			// caught here so that def is returned.
			return store.getInt(key, def);
		} catch (Throwable ex) {
		}

		return def;
	}

	@Override
	public String getOptionalString(String key) {
		if (ImageUtils.isEmpty(key)) {
			return "";
		}

		try {
			SharedPreferences store = SeldezoBaseApplication.getInstance().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
			return store.getString(key, "");
		} catch (Throwable ex) {
		}

		return "";
	}

	@Override
	public void remove(String key) {
		if (ImageUtils.isEmpty(key)) {
			return;
		}

		Editor editor = null;
		synchronized (this) {
			SharedPreferences store = SeldezoBaseApplication.getInstance().getSharedPreferences(AppStorage.preferencesName, Context.MODE_PRIVATE);
			editor = store.edit();
			editor.remove(key);
		}
		applyChanges(editor, key);
	}
}
