/*
 * Static add and remove entry points for a StateListener; both method bodies are empty.
 */
package com.seldezo.core;

@SuppressWarnings({"RedundantSuppression"})
public final class ListenerHelper
{
    public static void addListener(StateListener value) {
    }

    public static void removeListener(StateListener value) {
    }
}
