package com.seldezo.platform.location;

import app.location.LocationConfig;
import app.location.LocationError;
import app.location.LocationFix;
import app.location.LocationFixCallback;
import app.location.LocationProvider;

import com.seldezo.core.Permissions;
import com.seldezo.platform.App;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import kotlin.Unit;

public class TransformEnvironment implements LocationProvider {
    /**
     * Changed only inside tasks posted to the UI runner. A null config marks a single-location
     * request.
     */
    private final Map<LocationFixCallback, LocationConfig> listeners =
            new HashMap<LocationFixCallback, LocationConfig>();
    private final LocationProviderFactory factory;

    private com.seldezo.platform.location.LocationProvider worker;
    private boolean lastPrimary;
    private boolean lastSecondary;

    /**
    * Creates a new environment.
    */
    public TransformEnvironment(LocationProviderFactory factory) {
        this.factory = factory;
        // Baseline permission states that stop() compares against to decide whether to restart
        // tracking.
        lastPrimary = Permissions.hasFineLocationPermission();
        lastSecondary = Permissions.hasCoarseLocationPermission();
    }

    /**
    * Returns the last known location fix.
    */
    @Override
    public LocationFix getLastLocation() {
        // See if we are already on the UI thread.
        if (Thread.currentThread().getId() == App.getAppContext().getMainLooper().getThread().getId()) {
            // Return the fix directly.
            com.seldezo.platform.location.LocationProvider current = worker;
            return current != null ? current.getLastLocation2() : null;
        }

        // Not on the UI thread. Need to schedule the call on the UI thread.
        FutureTask<LocationFix> task = new FutureTask<LocationFix>(() -> {
            com.seldezo.platform.location.LocationProvider current = worker;
            return current != null ? current.getLastLocation2() : null;
        });
        App.getUiRunner().post(task);
        // Blocks the caller until the UI thread has run the task. A failure or interrupt returns
        // null.
        try {
            return task.get();
        } catch (ExecutionException | InterruptedException ex) {
            return null;
        }
    }

    @Override
    public boolean isActive() {
        // True while any listener is registered, including single-location requests.
        return (listeners.size() != 0);
    }

    @Override
    public Future<Boolean> startTracking(LocationFixCallback listener, LocationConfig config) {
        FutureTask<Boolean> task = new FutureTask<Boolean>(() -> {
            // A listener that is already registered keeps its original config, and the call
            // returns false.
            if (listeners.containsKey(listener)) {
                return false;
            }
            listeners.put(listener, config);
            refreshWorker();
            return true;
        });
        App.getUiRunner().post(task);
        return task;
    }

    @Override
    public synchronized Future<Boolean> requestLocation(LocationFixCallback listener) {
        FutureTask<Boolean> task = new FutureTask<Boolean>(() -> {
            // Returns false when the listener is not registered. Otherwise it removes the listener
            // and re-evaluates the worker.
            if (!listeners.containsKey(listener)) {
                return false;
            }
            listeners.remove(listener);
            refreshWorker();
            return true;
        });
        App.getUiRunner().post(task);
        return task;
    }

    @Override
    public void stop() {
        App.getUiRunner().post(() -> {
            // With no worker, nothing is checked and the stored permission states stay unchanged.
            if (worker != null) {
                // Restart tracking when primary or secondary permission state changes:
                // > A transition of primary permission from no to yes always causes
                //   tracking to restart.
                // > A transition of secondary permission from no to yes causes
                //   tracking to restart if primary permission is still no. If the primary
                //   permission state also changes from no to yes, tracking will restart anyway.
                boolean primary = Permissions.hasFineLocationPermission();
                boolean secondary = Permissions.hasCoarseLocationPermission();

                if ((primary && !lastPrimary) || (secondary && !lastSecondary && !primary)) {
                    worker.stop();
                    worker.start();
                    // The stored states change only on a restart, so a revocation alone is never
                    // recorded.
                    lastPrimary = primary;
                    lastSecondary = secondary;
                }
            }
        });
    }

    @Override
    public Future<Boolean> requestSingleLocation(LocationFixCallback listener) {
        FutureTask<Boolean> task = new FutureTask<Boolean>(() -> {
            if (listeners.containsKey(listener)) {
                return false;
            }
            // The null config forces full (non power-saving) mode while this request is
            // registered.
            listeners.put(listener, null);
            refreshWorker();
            return true;
        });
        App.getUiRunner().post(task);
        return task;
    }

    /**
    * Determines the location tracking mode based on active listeners.
    */
    private void refreshWorker() {
        // Power saving holds only if every config is non-null and enabled. For example, two
        // enabled configs plus one single-location request turn it off.
        boolean powerSaving = true;
        for (LocationConfig c : listeners.values()) {
            if ((c == null) || !c.getEnabled()) {
                powerSaving = false;
            }
        }
        // With no listeners left, the worker is stopped and dropped rather than kept idle.
        if (listeners.size() == 0) {
            if (worker != null) {
                worker.stop();
                worker = null;
            }
            return;
        }
        // The mode is fixed when the factory creates a worker, so a mode change requires a new
        // one.
        if (worker != null && powerSaving != worker.isPowerSaving()) {
            worker.stop();
            worker = null;
        }
        if (worker != null) {
            return;
        }
        // The forwarders route the worker's callbacks back through dispatchMessage and
        // dispatchEvent.
        worker = factory.create(powerSaving, new MessageForwarder(this), new EventForwarder(this));
        worker.start();
    }

    /**
    * Forwards a location fix to all listeners.
    *
    * @param m The message containing the location.
    */
    public Unit dispatchMessage(LocationFix m) {
        for (LocationFixCallback l : listeners.keySet()) {
            l.onLocation(m);
        }
        return Unit.INSTANCE;
    }

    /**
    * Forwards a location error to all listeners.
    *
    * @param err The error to deliver.
    */
    public Unit dispatchEvent(LocationError err) {
        for (LocationFixCallback l : listeners.keySet()) {
            l.onLocationError(err);
        }
        return Unit.INSTANCE;
    }

    @Override
    public LocationFix getLocation() {
        return null;
    }
}
