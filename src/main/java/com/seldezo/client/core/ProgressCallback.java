package com.seldezo.client.core;

/**
 * Receives progress updates and a final completion call.
 */
public interface ProgressCallback {
    void onProgress(int progress);
    void onComplete();
}
