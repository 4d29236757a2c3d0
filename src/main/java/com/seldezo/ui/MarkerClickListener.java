/*
 * Forwards map marker clicks to LocationActivity.onMarkerClick and returns true. This tells Google
 * Maps the click is consumed, so its default camera move and info window are skipped.
 */
package com.seldezo.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public final class MarkerClickListener
implements GoogleMap.OnMarkerClickListener {
    public final LocationActivity activity;

    public MarkerClickListener(LocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMarkerClick(final Marker marker) {
        this.activity.onMarkerClick(marker);
        return true;
    }
}
