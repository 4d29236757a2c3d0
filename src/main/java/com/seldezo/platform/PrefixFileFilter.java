/*
 * Accepts entries that are regular files and, when the prefix is non-empty, whose names start with
 * it; a null or empty prefix filters by file type only.
 */
package com.seldezo.platform;

import java.io.File;
import java.io.FilenameFilter;

public final class PrefixFileFilter implements FilenameFilter {

    public final String prefix;

    public PrefixFileFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean accept(File dir, String name) {
        if (this.prefix != null && this.prefix.length() != 0 && !name.startsWith(this.prefix)) {
            return false;
        }

        // Any exception while checking rejects the entry.
        try {
            return new File(dir, name).isFile();
        } catch (Throwable ex) {
            return false;
        }
    }
}
