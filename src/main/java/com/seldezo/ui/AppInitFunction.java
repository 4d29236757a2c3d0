/*
 * Kotlin Function0 that, when invoked, calls onPluginsStartedResult on the stored application and
 * returns Unit, as a Kotlin callback needs.
 */
package com.seldezo.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AppInitFunction implements Function0 {
    public final SeldezoBaseApplication app;

    @Override
    public final Object invoke() {
        this.app.onPluginsStartedResult();
        return Unit.INSTANCE;
    }

    public AppInitFunction(SeldezoBaseApplication app) {
        super();
        this.app = app;
    }
}
