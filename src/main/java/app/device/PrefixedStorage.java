/*
 * Implements Storage over a KeyValueStore by forming each key from the prefix given at
 * construction followed by the name. Each method forwards to one store call; getPath gives an
 * empty string, open and close do nothing, and both availability checks report true.
 */
package app.device;

import app.text.TextBuilders;
import com.seldezo.core.KeyValueStore;

public class PrefixedStorage implements Storage {
    private KeyValueStore store;
    private String prefix;

    public PrefixedStorage(KeyValueStore store2, String prefix2) {
        this.store = store2;
        this.prefix = prefix2;
    }

    @Override
    public boolean deleteFile(String name) {
        return this.store.contains2(this.prefix + name);
    }

    @Override
    public String getPath() {
        return "";
    }

    @Override
    public long getFileSize(String name) {
        return this.store.getLong(this.prefix + name);
    }

    @Override
    public void close() {
    }

    @Override
    public boolean renameFile(String currentFileName, String newFileName) {
        return this.store.putString(TextBuilders.appendTwoStrings(new StringBuilder(), this.prefix, currentFileName), this.prefix + newFileName);
    }

    @Override
    public String resolvePath(String fileName) {
        return this.store.getString2(this.prefix + fileName);
    }

    @Override
    public String[] listFiles() {
        // Keys come back with the prefix and are cut to bare names in the same array by dropping
        // the first prefix.length() characters, so every returned key must be at least that long;
        // a null prefix leaves keys as returned.
        String[] lst = this.store.getStringArray(this.prefix);
        if (lst != null) {
            for (int i = 0; i < lst.length; i++) {
                String s = lst[i];
                if (this.prefix != null) {
                    s = s.substring(this.prefix.length());
                }
                lst[i] = s;
            }
        }
        return lst;
    }

    @Override
    public boolean writeBytes(String name, byte[] data) {
        return this.store.putBytes(this.prefix + name, data);
    }

    @Override
    public boolean writeChunks(String name, byte[][] data) {
        return this.store.getBytesArray(this.prefix + name, data);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public void open() {
    }
}
