package com.seldezo.platform.pool;

/**
* Represents an object that can be pooled.
*/
public interface PoolItem<T> {
    /**
     * Returns the next item in the pool.
     */
    public T getNext();

    /**
     * Sets the next item in the pool.
     */
    public void setNext(T item);
}
