/*
 * Pooled, reusable load requests that deliver a loaded source, resource or contact to a callback
 * for a target view. A caller obtains a LoadRequest from the shared pool, fills it with one init
 * method and runs it. Run dispatches to the callback, clears every field, releases any retained
 * resource and returns the request to the pool. Both obtain and run guard the pool by
 * synchronizing on it.
 */
package com.seldezo.ui;

import android.view.View;

import app.cache.ContactBase;
import app.cache.RefCountedHandle;
import app.ptt.addressbook.Contact;
import com.seldezo.platform.pool.Pool;
import com.seldezo.platform.pool.PoolFactory;
import com.seldezo.platform.pool.PoolItem;
import com.seldezo.platform.pool.Pools;
import com.seldezo.platform.pool.ReflectiveFactory;

import java.lang.ref.WeakReference;

public class LoadRequests {
    public interface LoadCallback {
        void onSourceLoaded(int requestId, String name, View view, ContactBase source);
        void onResourceLoaded(int requestId, String name, View view, RefCountedHandle resource);
        void onContactLoaded(Contact contact, View view, RefCountedHandle resource);
    }

    private static final PoolFactory<LoadRequest> requestPool = new ReflectiveFactory<>(LoadRequest.class);
    private static final Pool<LoadRequest> sharedPool = Pools.create(requestPool, 10);

    public static LoadRequest obtain() {
        synchronized(sharedPool) {
            return sharedPool.acquire();
        }
    }

    public static class LoadRequest implements Runnable, PoolItem<LoadRequest> {
        private int requestId;
        private String name;
        private WeakReference<LoadCallback> callbackRef;
        private WeakReference<Object> targetRef;
        private ContactBase source;
        private Contact contact;
        private RefCountedHandle resource;
        /**
         * Link used through PoolItem's getNext and setNext to chain requests.
         */
        private LoadRequest nextInPool;

        LoadRequest() {
        }

        @Override
        public LoadRequest getNext() {
            return nextInPool;
        }

        @Override
        public void setNext(LoadRequest next) {
            nextInPool = next;
        }

        public void initWithSource(int requestId, String name, LoadCallback callback, Object target, ContactBase source) {
            this.requestId = requestId;
            this.name = name;
            // Callback and target are held weakly, so a pending request does not keep them
            // reachable; run skips delivery if either has been collected.
            callbackRef = new WeakReference<>(callback);
            targetRef = new WeakReference<>(target);
            this.source = source;
        }

        public void initWithResource(int requestId, String name, LoadCallback callback, Object target, RefCountedHandle resource) {
            this.requestId = requestId;
            this.name = name;
            callbackRef = new WeakReference<>(callback);
            targetRef = new WeakReference<>(target);
            // The resource is retained once here and released once at the end of run, so the count
            // stays balanced only if each initialized request is run.
            if (resource != null) {
                this.resource = resource;
                resource.retain();
            }
        }

        /**
         * contact must be non-null because its name is read; requestId is not set here.
         */
        public void initWithContact(Contact contact, LoadCallback callback, Object target, RefCountedHandle resource) {
            this.contact = contact;
            name = contact.getName();
            callbackRef = new WeakReference<>(callback);
            targetRef = new WeakReference<>(target);
            if (resource != null) {
                this.resource = resource;
                resource.retain();
            }
        }

        @Override
        public void run() {
            // Delivery needs a name, a live callback and a target that is a View; otherwise the
            // request is only reset.
            if (name != null && callbackRef != null && targetRef !=null) {
                LoadCallback callback = callbackRef.get();
                if (callback != null) {
                    Object target = targetRef.get();
                    if (target instanceof View) {
                        // Source takes precedence over contact, and contact over resource; a
                        // resource request may hand a null resource to onResourceLoaded.
                        if (source != null) {
                            callback.onSourceLoaded(requestId, name, (View)target, source);
                        } else if (contact != null) {
                            callback.onContactLoaded(contact, (View)target, this.resource);
                        } else {
                            callback.onResourceLoaded(requestId, name, (View)target, resource);
                        }
                    }
                }
            }
            requestId = -1;
            name = null;
            source = null;
            contact = null;
            if (callbackRef != null) {
                callbackRef = null;
            }
            targetRef = null;
            // The resource is released right after the callback returns, so a callback that keeps
            // it must retain it itself.
            if (resource != null) {
                resource.release();
                resource = null;
            }
            // From here on the request belongs to the pool again, and the caller must not use it.
            synchronized(sharedPool) {
                sharedPool.release(this);
            }
        }
    }
}
