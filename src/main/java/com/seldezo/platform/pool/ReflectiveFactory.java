/*
 * Builds pool items through the type's no-argument constructor; the acquire and release hooks do
 * nothing.
 */
package com.seldezo.platform.pool;

import java.lang.reflect.Constructor;

/**
* A pool factory that creates entries via reflection.
* @param <T> The type of pooled instances.
*/
public class ReflectiveFactory<T extends PoolItem<T>> implements PoolFactory<T> {
    private Class<T> type;

    public ReflectiveFactory(Class<T> type) {
        this.type = type;
    }

    @Override
    public T newInstance() {
        try {
            Constructor<T> ctor = type.getDeclaredConstructor();
            // setAccessible lets a private or package-private constructor be called.
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any reflection or runtime failure, such as a missing no-argument constructor,
            // becomes an IllegalStateException naming the class.
            throw new IllegalStateException("Cannot create instance of " + type.getName(), e);
        }
    }

    @Override
    public void onAcquire(T item) {
    }

    @Override
    public void onRelease(T item) {
    }
}
