/*
 * ByteStream over a RandomAccessFile, plus static helpers that delete a file and create a
 * directory. The constructor opens the file read-only unless mode is 1, which opens it read-write;
 * a file longer than Integer.MAX_VALUE bytes is closed again, so the stream stays unopened. Each
 * instance method returns early with 0, -1, false or nothing when no file is open, and swallows
 * I/O errors instead of throwing. isAvailable seeks, so it moves the position that the next read
 * or write uses.
 */
package com.seldezo.platform;

import com.seldezo.client.core.LogKt;

import app.session.ByteStream;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileLock implements ByteStream {
	
	private String path = null;
	private RandomAccessFile file = null;
	
	public FileLock(String file, int mode) {
		this.path = file;
		// In "rw" mode RandomAccessFile creates a missing file; in "r" mode a missing file throws,
		// which the outer catch logs, leaving the stream unopened.
		boolean rw = (mode == 1);
		String initMode = (rw ? "rw" : "r");
		try {
			this.file = new RandomAccessFile(file, initMode);
            // A file whose length can't be read is treated as too big
            boolean bigFile = true;
			try {
                // Keeps length() within int range when the file is opened; a 3 GB file would
                // otherwise wrap negative in the int cast.
                bigFile = (this.file.length() > Integer.MAX_VALUE);
			} catch  (IOException opErr) {
                // suppress
			}
			if (bigFile) {
				try {
					this.file.close();
				} catch  (IOException oErr2) {
                    // suppress
				}
				this.file = null;
			}
		} catch (Throwable err) {
			LogKt.logWarning("Error opening file" + err);
		}
	}
	
	public static boolean deleteFile(String file) {
		try {
			File fl = new File(file);
			// File.delete returns false when the file is missing or can't be removed.
			return fl.delete();
		} catch (Throwable err) {
            // suppress
		}
		return false;
	}

	public static boolean createDirectory(String dir) {
		if (dir == null) {
			return false;
		}
		try {
			File rdir = new File(dir);
			if (!rdir.mkdirs()) {
				// It is possible that directory is already exists
				if (rdir.isDirectory() && rdir.exists()) {
					return true;
				}
				LogKt.logWarning("Error creating folder");
				return false;
			}
			return true;
		} catch (Throwable err) {
			LogKt.logError("Error opening folder", err);
		}
		return false;
	}

	@Override
	public boolean isOpen() {
		return (file != null);
	}
	
	@Override
	public void close() {
		if (file == null) {
			return;
		}
		try {
			file.close();
		} catch (Throwable err) {
            // suppress
		}
		file = null;
	}
	
	@Override
	public void flush() {
        if (file == null) {
            return;
        }
        try {
            // Syncing the descriptor forces the written bytes out to the storage device; a failure
            // is ignored.
            FileDescriptor fd = file.getFD();
            fd.sync();
        } catch (Throwable ignore) {
        }
    }

	@Override
	public int writeBytes(byte[] buf, int offset, int len) {
		if (file == null) {
			return 0;
		}
		try {
			file.write(buf, offset, len);
			// RandomAccessFile.write either writes all len bytes or throws, so returning len
			// reports the full count.
			return len;
		} catch (Throwable err) {
            // suppress
		}
		return 0;
	}

	@Override
	public int writeAll(byte[] buf) {
		int len = 0;
		// A null buffer writes nothing and returns 0.
		if ((buf == null) || (file == null)) {
			return len;
		}
		try {
			len = buf.length;
			int off = 0;
			file.write(buf, off, len);
			return len;
		} catch (Throwable err) {
            // suppress
		}
		return 0;
	}

	// Sets the file length
	@Override
	public boolean skip(long pos) {
		if (file == null) {
			return false;
		}
		try {
		    file.setLength(pos);
		    return true;
		} catch (Throwable err) {
            // suppress
		}
		return false;
	}

	@Override
	public int read(byte[] buf, int offset, int len) {
		if (file == null) {
			return -1;
		}
		try {
			return file.read(buf, offset, len);
		} catch (Throwable err) {
            // suppress
		}
		return -1;
	}

	@Override
	public int length() {
		if (file == null) {
			return 0;
		}
		try {
			return (int)file.length();
		} catch (Throwable err) {
            // suppress
		}
		return 0;
	}

	@Override
	public boolean isAvailable(int offset) {
		if (file == null) {
			return false;
		}
		try {
			// RandomAccessFile allows seeking past the end, so this returns false mainly for a
			// negative offset or an I/O error.
			file.seek(offset);
			return true;
		} catch (Throwable err) {
            // suppress
		}
		return false;
	}

	@Override
	public void rewind() {
		if (file == null) {
			return;
		}
		// Close the stream when the file no longer exists
		File fl = new File(path);
		if (!fl.exists()) {
			// After the file is deleted underneath the stream, closing it makes isOpen return
			// false.
			close();
		}
	}

}
