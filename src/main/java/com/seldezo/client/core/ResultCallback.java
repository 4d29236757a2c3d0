package com.seldezo.client.core;

/**
 * Reports an integer result, with a separate completion call that takes no arguments.
 */
public interface ResultCallback {
    void onResult(int result);

    void onComplete();
}
