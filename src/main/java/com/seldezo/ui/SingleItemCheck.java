/*
 * Returns a Boolean, boxed as Object, that is true when the list holds zero or one item, checked
 * anew on each invoke.
 */
package com.seldezo.ui;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;

public final class SingleItemCheck implements Function0<Object> {
    public SingleItemCheck(ArrayList items) {
        this.items = items;
    }

    public final ArrayList items;

    @Override
    public Object invoke() {
        return items.size() <= 1;
    }
}
