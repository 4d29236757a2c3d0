/*
 * Implements FileStore on a local directory: setPath stores the location, create makes the
 * directory and binds it, and open binds it only if it already exists. deleteFile, getFileSize,
 * renameFile and the two writes build paths from the stored path directly, so they work without
 * open, while listFiles and delete need the bound directory. directorySize sums on-disk usage,
 * rounding each file up to the filesystem block size found through StatFs. Caught failures are
 * reported as false, 0 or null.
 */
package app.device;

import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

public class LocalFileStore implements FileStore {

    /**
     * Set once the reflective lookup of getBlockSizeLong has been tried on API 18 or later, so
     * later calls skip the lookup even when it failed.
     */
    private static boolean blockSizeMethodResolved;

    /**
     * Null when the lookup failed or has not run; getBlockSize is then used instead.
     */
    private static Method blockSizeLongMethod;

    private String path;

    private File directory;

    /**
     * Returns the bytes used by the folder's contents; a blockSize below 1 means it is found from
     * the folder's filesystem, and the value found is passed down the recursion so one call tree
     * looks it up only once. A folder that is empty or cannot be listed gives 0 without any
     * lookup.
     */
    public static long directorySize(File folder, long blockSize) {
        File[] files = folder.listFiles();
        long r = 0;
        if (files != null && files.length > 0) {
            if (blockSize < 1) {
                blockSize = 0;
                StatFs statFs = null;
                Method method = null;
                try {
                    statFs = new StatFs(folder.getAbsolutePath());
                    if (Build.VERSION.SDK_INT >= 18 && !blockSizeMethodResolved) {
                        try {
                            blockSizeLongMethod = StatFs.class.getMethod("getBlockSizeLong");
                        } catch (Throwable th) {
                        }
                        blockSizeMethodResolved = true;
                    }
                    method = blockSizeLongMethod;
                } catch (Throwable th) {
                    // A StatFs failure skips both block-size queries.
                    statFs = null;
                }
                if (statFs != null) {
                    if (method != null) {
                        try {
                            blockSize = (Long) method.invoke(statFs);
                        } catch (Throwable th) {
                            blockSize = 0;
                        }
                    }
                    if (blockSize < 1) {
                        try {
                            blockSize = statFs.getBlockSize();
                        } catch (Throwable th) {
                        }
                    }
                }
                // Any failed lookup ends here with 1, so sizes are summed without rounding.
                if (blockSize < 1) {
                    blockSize = 1;
                }
            }
            // e.g. with blockSize 4096, a 5000-byte file counts (5000+4095)/4096*4096 = 8192 and
            // an empty file counts 0.
            for (File file : files) {
                if (file.isDirectory()) {
                    // A subdirectory counts its own entry length plus its contents.
                    r += file.length();
                    r += directorySize(file, blockSize);
                } else {
                    // round the file size up to whole blocks
                    r += ((file.length() + blockSize) - 1) / blockSize * blockSize;
                }
            }
        }
        return r;
    }

    @Override
    public boolean deleteFile(String name) {
        // Refusing "." and ".." keeps the call off the store directory and its parent; File.delete
        // also fails on a non-empty directory and returns false.
        if (StringHelpers.isNullOrEmpty(this.path)
                || StringHelpers.isNullOrEmpty(name)
                || name.equals(".")
                || name.equals("..")) {
            return false;
        }
        File f = new File(this.path, name);
        try {
            return f.delete();
        } catch (Throwable th) {
            return false;
        }
    }

    @Override
    public String getPath() {
        return this.path;
    }

    @Override
    public long getFileSize(String name) {
        // A missing file also reports 0, because File.length returns 0 for it.
        if (StringHelpers.isNullOrEmpty(this.path) || StringHelpers.isNullOrEmpty(name) || name.equals(".") || name.equals("..")) {
            return 0;
        }
        try {
            File file = new File(this.path, name);
            return file.length();
        } catch (Throwable th) {
            return 0;
        }
    }

    @Override
    public void close() {
        this.directory = null;
    }

    @Override
    public boolean create() {
        // Cleared first so a failed create leaves nothing bound; it also succeeds when the
        // directory already existed.
        this.directory = null;
        if (this.path != null) {
            File file = new File(this.path);
            file.mkdirs();
            this.directory = (!file.exists() || !file.isDirectory()) ? null : file;
        }
        return this.directory != null;
    }

    @Override
    public boolean renameFile(String oldName, String newName) {
        // Names equal ignoring case are refused, so a rename that only changes case returns false.
        if (StringHelpers.isNullOrEmpty(this.path)
                || StringHelpers.isNullOrEmpty(newName)
                || oldName.equalsIgnoreCase(newName)) {
            return false;
        }
        File file = new File(this.path, oldName);
        try {
            return file.renameTo(new File(this.path, newName));
        } catch (Throwable th) {
            return false;
        }
    }

    @Override
    public void delete() {
        // Needs a prior open or create; File.delete removes only an empty directory, and the bound
        // directory stays set afterwards.
        if (this.directory != null) {
            try {
                this.directory.delete();
            } catch (Throwable th) {
            }
        }
    }

    @Override
    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String[] listFiles() {
        // Null until open or create has bound the directory, and again after close.
        return this.directory != null ? this.directory.list() : null;
    }

    @Override
    public boolean writeBytes(String name, byte[] data) {
        if (StringHelpers.isNullOrEmpty(this.path) || StringHelpers.isNullOrEmpty(name)) {
            return false;
        }
        FileOutputStream fileStream2 = null;
        try {
            File f = new File(this.path, name);
            // append=false truncates any existing file; null or empty data leaves an empty file.
            fileStream2 = new FileOutputStream(f, false);
            if (data != null && data.length > 0) {
                fileStream2.write(data);
            }
            fileStream2.close();
            return true;
        } catch (Throwable th) {
            if (fileStream2 != null) {
                try {
                    fileStream2.close();
                } catch (Throwable th2) {
                }
            }
            // Any failure, whether or not the stream opened, removes the target by name and
            // reports false.
            deleteFile(name);
            return false;
        }
    }

    @Override
    public boolean writeChunks(String name, byte[][] steps) {
        if (StringHelpers.isNullOrEmpty(this.path) || StringHelpers.isNullOrEmpty(name)) {
            return false;
        }
        FileOutputStream fileStream2 = null;
        try {
            File f = new File(this.path, name);
            fileStream2 = new FileOutputStream(f, false);
            if (steps != null) {
                for (byte[] data : steps) {
                    // Chunks are written in order; a null chunk throws and takes the failure path
                    // below.
                    fileStream2.write(data);
                }
            }
            fileStream2.close();
            return true;
        } catch (Throwable th) {
            if (fileStream2 != null) {
                try {
                    fileStream2.close();
                } catch (Throwable th2) {
                }
            }
            deleteFile(name);
            return false;
        }
    }

    @Override
    public boolean open() {
        this.directory = null;
        if (this.path != null) {
            File file = new File(this.path);
            this.directory = (!file.exists() || !file.isDirectory()) ? null : file;
        }
        return this.directory != null;
    }

    @Override
    public long getTotalSize() {
        // No path, or a path that is not a directory, gives 0.
        if (!StringHelpers.isNullOrEmpty(this.path)) {
            File file = new File(this.path);
            if (file.isDirectory()) {
                long size = directorySize(file, 0);
                if (size > 0) {
                    // The directory's own entry length is added only when the contents sum above
                    // 0, so an empty directory reports 0.
                    size += file.length();
                }
                return size;
            }
        }
        return 0;
    }
}
