package app.device;

/**
 * Named files under one path set by setPath.
 */
public interface FileStore {
    void close();

    boolean create();

    boolean deleteFile(String str);

    void delete();

    long getFileSize(String str);

    String getPath();

    long getTotalSize();

    String[] listFiles();

    boolean open();

    boolean renameFile(String str, String str2);

    void setPath(String str);

    boolean writeBytes(String name, byte[] bytes);

    boolean writeChunks(String name, byte[][] data);
}
