/*
 * Receives paired start and stop notifications that carry no arguments.
 */
package com.seldezo.core;

@SuppressWarnings({"RedundantSuppression", "unused"})
public interface StateListener {
    void onStart();
    void onStop();
}
