/*
 * Runs when the reputation loader finishes. If the activity still reports hasDialog, it clears the
 * loading flag, then refreshes the rank views, graph data, status text and graph layout, in that
 * order.
 */
package com.seldezo.ui;

public final class ReputationRefreshRunnable
implements Runnable {
    public final ReputationActivity.ReputationLoader owner;

    @Override
    public final void run() {
        ReputationActivity.ReputationLoader reputationLoader = this.owner;
        if (reputationLoader.activity.hasDialog()) {
            reputationLoader.activity.isLoading = false;
            reputationLoader.activity.updateRankViews();
            ReputationActivity.reloadGraph(reputationLoader.activity);
            reputationLoader.activity.updateStatusText();
            reputationLoader.activity.layoutGraph();
        }
    }

    public ReputationRefreshRunnable(ReputationActivity.ReputationLoader owner) {
        this.owner = owner;
    }
}
