package com.seldezo.platform.pool;

/**
* Creates pools.
*/
public class Pools {
    /**
     * Creates a pool of a specified size.
     * @param factory A custom entry factory.
     * @param limit The maximum number of items in the pool.
     * @param <T> The entry type.
     * @return A new pool.
     */
    public static <T extends PoolItem<T>> Pool<T> create(PoolFactory<T> factory, int limit) {
        // Throws IllegalArgumentException if limit <= 0. The pool has no locking.
        return new BoundedPool<T>(factory, limit);
    }
}
