/*
 * RxJava consumer that ignores the emitted integer and calls refresh on the main activity for each
 * emission.
 */
package com.seldezo.ui;

import io.reactivex.rxjava3.functions.Consumer;

public final class MainActivityConsumer implements Consumer<Integer> {
    public final MainActivity activity;

    @Override
    public final void accept(Integer it) {
        this.activity.refresh();
    }

    public MainActivityConsumer(MainActivity activity) {
        super();
        this.activity = activity;
    }
}
