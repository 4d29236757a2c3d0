/*
 * Reloads profile data, redraws the header, then calls setRefreshing(true), in that order, on the
 * listener's activity.
 */
package com.seldezo.ui;

public final class ProfileRefreshTask implements Runnable {
    public ProfileRefreshTask(ProfileActivity.ProfileListener outer) {
        this.outer = outer;
    }

    public final ProfileActivity.ProfileListener outer;

    @Override
    public void run() {
        ProfileActivity.ProfileListener outer = this.outer;
        outer.activity.refreshData();
        outer.activity.updateHeader();
        outer.activity.setRefreshing(true);
    }
}
