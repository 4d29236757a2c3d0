/*
 * Name-based file operations on one directory chosen by setPath, with open and create to bind it
 * and writes that report success as a boolean.
 */
package app.device;

public interface FileStore {
    void close();

    boolean create();

    boolean deleteFile(String name);

    void delete();

    long getFileSize(String name);

    String getPath();

    long getTotalSize();

    String[] listFiles();

    boolean open();

    boolean renameFile(String oldName, String newName);

    void setPath(String path);

    boolean writeBytes(String name, byte[] bytes);

    boolean writeChunks(String name, byte[][] data);
}
