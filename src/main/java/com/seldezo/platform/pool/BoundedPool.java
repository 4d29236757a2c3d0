/*
 * Stacks released items through their next pointers, up to limit of them, and asks the factory for
 * new items only when the stack is empty.
 */
package com.seldezo.platform.pool;

/**
* A single-threaded generic pooler.
*/
class BoundedPool<T extends PoolItem<T>> implements Pool<T> {
    private final int limit;
    private int size;
    private T top;
    private final PoolFactory<T> factory;

    BoundedPool(PoolFactory<T> factory, int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("The pool limit must be > 0");
        }
        this.factory = factory;
        this.limit = limit;
    }

    @Override
    public void release(T item) {
        // A full pool drops the item, but onRelease still runs for it.
        if (size < limit) {
            ++size;
            item.setNext(top);
            top = item;
        }
        factory.onRelease(item);
    }

    @Override
    public T acquire() {
        T result = top;
        if (result != null) {
            top = top.getNext();
            --size;
        } else {
            result = factory.newInstance();
        }
        if (result != null) {
            // Clearing next detaches the item from the rest of the stack.
            result.setNext(null);
            factory.onAcquire(result);
        }
        return result;
    }
}
