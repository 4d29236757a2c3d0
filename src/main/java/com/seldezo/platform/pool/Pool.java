package com.seldezo.platform.pool;

/**
* A generic pool.
*/
public interface Pool<T extends PoolItem<T>> {
    /**
     * Puts the item back at the top of the pool unless the pool is full.
     * @param item The item to put back in the pool.
     */
    public void release(T item);

    /**
     * Removes and returns an item from the top of the pool, or creates one if the pool is empty.
     * @return The item or null if none could be created.
     */
    public T acquire();
}
