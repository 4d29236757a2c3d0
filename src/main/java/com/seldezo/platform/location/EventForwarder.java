/*
 * Wraps a TransformEnvironment as a Kotlin function value, so a location error passed to invoke
 * reaches dispatchEvent.
 */
package com.seldezo.platform.location;

import app.location.LocationError;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class EventForwarder implements Function1<LocationError, Unit> {
    public final TransformEnvironment registry;

    public EventForwarder(TransformEnvironment registry) {
        this.registry = registry;
    }

    @Override
    public final Unit invoke(LocationError event) {
        // dispatchEvent calls onLocationError on every registered listener, then returns
        // Unit.INSTANCE.
        return registry.dispatchEvent(event);
    }
}
