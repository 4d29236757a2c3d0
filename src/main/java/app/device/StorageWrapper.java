/*
 * Adapts a LocalFileStore to Storage and adds a persistence flag that it only reports. A null or
 * empty path leaves no store, and then every operation returns false, 0, an empty string or null,
 * and isAvailable is false. Otherwise a path not ending in "/" is combined with "/" by
 * TextBuilders.concatPair before it is stored.
 */
package app.device;

import app.text.TextBuilders;

public class StorageWrapper implements Storage {
    private boolean persistent;
    private FileStore store;

    public StorageWrapper(String path, boolean persistent2) {
        if (!StringHelpers.isNullOrEmpty(path)) {
            if (!path.endsWith("/")) {
                path = TextBuilders.concatPair(path, "/");
            }
            this.store = new LocalFileStore();
            this.store.setPath(path);
        }
        this.persistent = persistent2;
    }

    @Override
    public boolean deleteFile(String fileName) {
        if (this.store != null) {
            return this.store.deleteFile(fileName);
        }
        return false;
    }

    @Override
    public String getPath() {
        if (this.store != null) {
            return this.store.getPath();
        }
        return "";
    }

    @Override
    public long getFileSize(String name) {
        if (this.store != null) {
            return this.store.getFileSize(name);
        }
        return 0;
    }

    @Override
    public void close() {
        if (this.store != null) {
            this.store.close();
        }
    }

    @Override
    public boolean renameFile(String currentFileName, String newFileName) {
        if (this.store != null) {
            return this.store.renameFile(currentFileName, newFileName);
        }
        return false;
    }

    /**
     * Joins the stored directory path with the name through PathUtils.joinPath; with no store the
     * result is an empty string rather than the bare name.
     */
    @Override
    public String resolvePath(String fileName) {
        if (this.store != null) {
            return PathUtils.joinPath(this.store.getPath(), fileName);
        }
        return "";
    }

    @Override
    public String[] listFiles() {
        if (this.store != null) {
            return this.store.listFiles();
        }
        return null;
    }

    @Override
    public boolean writeBytes(String name, byte[] data) {
        if (this.store != null) {
            return this.store.writeBytes(name, data);
        }
        return false;
    }

    @Override
    public boolean writeChunks(String name, byte[][] data) {
        if (this.store != null) {
            return this.store.writeChunks(name, data);
        }
        return false;
    }

    @Override
    public boolean isAvailable() {
        // True whenever a path was given, even if the directory was never created.
        return this.store != null;
    }

    @Override
    public boolean isPersistent() {
        return this.persistent;
    }

    @Override
    public void open() {
        // create makes the directory if needed and binds it, then open rebinds it after checking
        // that it exists; both results are dropped, so failure is not reported here and later
        // shows as listFiles returning null.
        if (this.store != null) {
            this.store.create();
            this.store.open();
        }
    }
}
