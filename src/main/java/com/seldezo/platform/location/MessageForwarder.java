/*
 * Wraps a TransformEnvironment as a Kotlin function value, so a location fix passed to invoke
 * reaches dispatchMessage.
 */
package com.seldezo.platform.location;

import app.location.LocationFix;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class MessageForwarder implements Function1<LocationFix, Unit> {
    public final TransformEnvironment registry;

    public MessageForwarder(TransformEnvironment registry) {
        this.registry = registry;
    }

    @Override
    public final Unit invoke(LocationFix message) {
        // dispatchMessage calls onLocation on every registered listener, then returns
        // Unit.INSTANCE.
        return registry.dispatchMessage(message);
    }
}
