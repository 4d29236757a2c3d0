package com.seldezo.core;

@SuppressWarnings({"RedundantSuppression", "unused"})
public interface KeyValueStore
{
    /**
     * Retrieves a String parameter's value
     * @param key Key
     * @return Value
     */
    String getString2(String key);

    String[] getStringArray(String key);

    /**
     * Sets the value of a String parameter
     * @param key Key
     * @param value Value
     */
    boolean putString(String key, String value);
    // Returns a boolean like putString, so callers can tell whether the write took place.
    boolean putStringIfAbsent(String key, String value);

    /**
     * Retrieves a long parameter's value
     * @param key Key
     * @return Value
     */
    long getLong(String key);

    // The bytes come back through the caller-supplied result array, since the return value is a
    // boolean.
    boolean getBytesArray(String key, byte[][] result);

    boolean putBytes(String key, byte[] value);

    /**
     * Returns the value of a byte array
     * @param key Array name
     * @return Array value
     */
    byte[] getBytes(String key);
    boolean contains2(String key);
    int getInt2(String key, int valueIfNotFound);
    void remove(String key);
    boolean hasKey(String key);
    boolean setInt(String key, int value);
    boolean isFlagSet(String key);
    String getOptionalString(String key);
}
