/*
 * Delivers a loaded reputation chart bitmap to the activity. When the activity reports hasDialog,
 * it clears the loading flag and shows the chart in the graph view, then reloads the graph,
 * updates the status text and relays out. Otherwise it only calls update on the bitmap holder.
 */
package com.seldezo.ui;

import com.seldezo.platform.BitmapHolder;

import app.cache.RefCountedHandle;

public final class ReputationChartRunnable implements Runnable {
    public final ReputationActivity.ReputationLoader owner;
    public final BitmapHolder callback;

    @Override
    public final void run() {
        ReputationActivity activity = owner.activity;
        BitmapHolder bitmap = this.callback;
        if (activity.hasDialog()) {
            activity = owner.activity;
            activity.isLoading = false;
            // The handle is retained for the setOnlyTileIcon call and released right after it.
            RefCountedHandle chart = new RefCountedHandle(bitmap, "rep chart", 0L);
            chart.retain();
            activity.graphView.setOnlyTileIcon(chart, null);
            chart.release();
            ReputationActivity.reloadGraph(owner.activity);
            owner.activity.updateStatusText();
            owner.activity.layoutGraph();
        } else {
            bitmap.update();
        }

    }

    public ReputationChartRunnable(ReputationActivity.ReputationLoader owner, BitmapHolder callback) {
        super();
        this.owner = owner;
        this.callback = callback;
    }
}
