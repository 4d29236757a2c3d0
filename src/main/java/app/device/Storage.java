package app.device;

/**
 * Named-file storage; resolvePath maps a name to where it is kept.
 */
public interface Storage {
    void close();

    boolean deleteFile(String str);

    long getFileSize(String str);

    String getPath();

    boolean isAvailable();

    boolean isPersistent();

    String[] listFiles();

    void open();

    boolean renameFile(String str, String str2);

    String resolvePath(String fileName);

    boolean writeBytes(String name, byte[] bytes);

    boolean writeChunks(String name, byte[][] bytes);
}
