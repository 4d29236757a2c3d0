/*
 * Sets result code 22 on the profile activity and then finishes it; Android delivers the result
 * only if it is set before finish.
 */
package com.seldezo.ui;

public final class ProfileFinishTask implements Runnable {
    public ProfileFinishTask(ProfileActivity.ProfileListener outer) {
        this.outer = outer;
    }

    public final ProfileActivity.ProfileListener outer;

    @Override
    public void run() {
        ProfileActivity.ProfileListener outer = this.outer;
        outer.activity.setResult(22);
        outer.activity.finish();
    }
}
