package com.seldezo.platform.pool;

/**
* A custom entry factory.
*/
public interface PoolFactory<T extends PoolItem<T>> {
    /**
     * Creates a new entry for the pool when it's empty.
     * @return A new pool instance.
     */
    public T newInstance();

    /**
     * Called when an item is released to the pool.
     * @param item The released item.
     */
    public void onRelease(T item);

    /**
     * Called when an item has been acquired from the pool.
     * @param item The item just removed from the pool.
     */
    public void onAcquire(T item);
}
