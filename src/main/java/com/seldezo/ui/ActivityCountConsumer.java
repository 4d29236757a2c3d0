/*
 * RxJava consumer that refreshes the main activity's action bar on each emitted value; values must
 * be Integer or null, or the cast in accept throws.
 */
package com.seldezo.ui;

public final class ActivityCountConsumer implements io.reactivex.rxjava3.functions.Consumer<Object> {

    public final MainActivity activity;

    @Override
    public final void accept(final Object argument0) {
        final MainActivity mainActivity = this.activity;
        final Integer integer = (Integer)argument0;
        mainActivity.updateActionBar();
    }

    public ActivityCountConsumer(final MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
