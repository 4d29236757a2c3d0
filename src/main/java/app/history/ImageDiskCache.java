/*
 * Stores an image message's bytes as files in an "images" folder under a root path and reads them
 * back. File names come from buildCacheKey, which joins the zero-padded message timestamp, the
 * message id and a "-1" or "-0" suffix, so each message has two slots. initCache must run first:
 * until it creates the store, each instance method does nothing or returns false or null.
 * clearCache and removeInvalidFiles pick files by name with isCacheName, so files under other
 * names are left in place.
 */
package app.history;

import com.seldezo.core.AudioUtils;
import com.seldezo.platform.FileLock;

import app.device.FileStore;
import app.device.LocalFileStore;
import app.device.PathUtils;
import app.session.BooleanHolder;
import app.session.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class ImageDiskCache {
    /**
     * Null before initCache and after a failed create; the public instance methods test for this
     * before touching files.
     */
    private FileStore store;
    private final String rootPath;

    // Matches names built by buildCacheKey: "<id>-<32 hex chars>-<0|1>".
    private static boolean isCacheName(String name) {
        boolean found = false;
        if(name != null) {
            int rightIndex = name.indexOf(45);
            if(rightIndex >= 10) {
                // Counts the characters between the first dash and the final two. Example:
                // "0000012345-" plus 32 hex characters plus "-0" is 45 long, the first dash is at
                // 10, and 45 - 1 - 10 - 2 = 32, which matches.
                int leftIndex = name.length() - 1 - rightIndex - 2;
                if(leftIndex == 32 && StringUtils.isHex(name, 0, rightIndex) && StringUtils.isHex(name, rightIndex + 1, 32) && (name.charAt(rightIndex + 32 + 1) == 45 && ((name.charAt(rightIndex + 32 + 1 + 1) == 48) || (name.charAt(rightIndex + 32 + 1 + 1) == 49)))) {
                    found = true;
                }
            }
        }

        return found;
    }

    /**
     * Works on its own store, so it needs no ImageDiskCache instance or initCache. It removes only
     * the matching names, then deletes and closes the store.
     */
    public static void clearCache(String localPath) {
        LocalFileStore localStore = new LocalFileStore();
        localStore.setPath(localPath + "images");
        localStore.open();
        String[] fileList = localStore.listFiles();
        if(fileList != null) {
            String[] names = fileList;
            int len = fileList.length;

            for(int i = 0; i < len; ++i) {
                String name = names[i];
                if(isCacheName(name)) {
                    localStore.deleteFile(name);
                }
            }
        }

        localStore.delete();
        localStore.close();
    }

    private static String buildCacheKey(ImageMessage item, boolean saveToGallery) {
        StringBuilder builder = new StringBuilder();
        // Example: timestamp 12345 becomes "0000012345". A timestamp of 10 or more digits is
        // appended unpadded, which isCacheName still accepts because it asks for at least 10
        // characters before the first dash.
        String bytes = Long.toString(item.getTimestamp());
        int requiredPadding = 10 - bytes.length();
        if(bytes.length() < 10) {
            for(int index = 0; index < requiredPadding; ++index) {
                builder.append("0");
            }
        }

        builder.append(bytes);
        builder.append("-");
        builder.append(item.getId());
        builder.append(saveToGallery ? "-1" : "-0");
        return builder.toString();
    }

    /**
     * Has no null check on the store because only storeEntries calls it, and storeEntries has
     * already checked.
     */
    private String writeCacheFile(ImageMessage item, byte[] data, boolean saveToGallery) {
        String key = buildCacheKey(item, saveToGallery);
        String filePath = PathUtils.joinPath(this.store.getPath(), key);
        FileLock fileLock = new FileLock(filePath, 1);
        if(!fileLock.isOpen()) {
            return null;
        }
        fileLock.isAvailable(0);
        // A short write counts as a failure: the partial file is deleted after closing and null is
        // returned, so readCacheFile never finds a truncated file under this key.
        boolean hasWrittenAll = fileLock.writeAll(data) == data.length;
        if(hasWrittenAll) {
            fileLock.flush();
        }

        fileLock.close();
        if(!hasWrittenAll) {
            FileLock.deleteFile(filePath);
            return null;
        }
        return filePath;
    }

    /**
     * Removes every file whose name matches the cache pattern, which empties the cache while
     * leaving the store itself in place.
     */
    public void removeInvalidFiles() {
        if(this.store != null) {
            String[] files = this.store.listFiles();
            if(files != null) {
                String[] names = files;
                int len = files.length;
                for(int i = 0; i < len; ++i) {
                    String item = names[i];
                    if(isCacheName(item)) {
                        this.store.deleteFile(item);
                    }
                }
            }
        }
    }

    /**
     * Deletes both slots, since the item may have been stored under either suffix.
     */
    public void removeEntry(ImageMessage item) {
        if(this.store != null) {
            this.store.deleteFile(buildCacheKey(item, true));
            this.store.deleteFile(buildCacheKey(item, false));
        }
    }

    public ImageDiskCache(String path) {
        this.rootPath = path;
    }

    /**
     * If create fails, store goes back to null, and the cache then acts as empty.
     */
    public void initCache() {
        FileLock.createDirectory(this.rootPath);
        this.store = new LocalFileStore();
        this.store.setPath(this.rootPath + "images");
        if(!this.store.create()) {
            this.store = null;
        }
    }

    /**
     * The flag picks the "-1" or "-0" slot and is passed on to onSaved. Returns false for a
     * missing store or file, an empty file, or a short read; the callback runs only after the
     * whole file is read.
     */
    public boolean readCacheFile(ImageMessage message, boolean saveToDownloads, ImageCallback callback) {
        if(this.store != null) {
            String key = buildCacheKey(message, saveToDownloads);
            String filePath = PathUtils.joinPath(this.store.getPath(), key);
            FileLock fileLock = new FileLock(filePath, 0);
            if(!fileLock.isOpen()) {
                return false;
            }

            boolean result = false;
            int fileSize = fileLock.length();
            if(fileSize > 0) {
                byte[] imageBuffer = AudioUtils.allocateBytes(fileSize);
                int bytesReadCount = fileLock.read(imageBuffer, 0, imageBuffer.length);
                fileLock.close();
                if(bytesReadCount == fileSize) {
                    callback.onSaved(message.getId(), imageBuffer, saveToDownloads, filePath);
                    result = true;
                }
            } else {
                fileLock.close();
            }

            return result;
        }
        return false;
    }

    /**
     * Returns null if the store is missing, the item is null or both arrays are null; otherwise
     * returns a map of written file paths, which may be empty when every write fails. previewData
     * goes to the "-1" slot and maps to true, galleryData to the "-0" slot and maps to false.
     */
    public Map<String, BooleanHolder> storeEntries(ImageMessage item, byte[] galleryData, byte[] previewData) {
        String tempPath;
        if(this.store != null && item != null && (galleryData != null || previewData != null)) {
            HashMap<String, BooleanHolder> map;
            map = new HashMap<>();
            if(previewData != null) {
                tempPath = this.writeCacheFile(item, previewData, true);
                if(tempPath != null) {
                    map.put(tempPath, new BooleanHolder(true));
                }
            }

            if(galleryData != null) {
                tempPath = this.writeCacheFile(item, galleryData, false);
                if(tempPath != null) {
                    map.put(tempPath, new BooleanHolder(false));
                }
            }

            return map;
        }
        return null;
    }
}
