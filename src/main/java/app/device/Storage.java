/*
 * A name-based storage contract: file-like operations plus checks for availability and persistence
 * and a resolvePath lookup for a name.
 */
package app.device;

public interface Storage {
    void close();

    boolean deleteFile(String name);

    long getFileSize(String name);

    String getPath();

    boolean isAvailable();

    boolean isPersistent();

    String[] listFiles();

    void open();

    boolean renameFile(String oldName, String newName);

    String resolvePath(String fileName);

    boolean writeBytes(String name, byte[] bytes);

    boolean writeChunks(String name, byte[][] bytes);
}
