/*
 * Callback that reports whether only minimal history was received, plus a completion signal.
 */
package com.seldezo.client.core;

public interface Callback {

    void onResult(boolean receivedMinimalHistory);

    void onDone();
}
