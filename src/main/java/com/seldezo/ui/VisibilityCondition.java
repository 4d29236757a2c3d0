package com.seldezo.ui;

import com.seldezo.platform.AppGlobals;

import kotlin.jvm.functions.Function0;

public final class VisibilityCondition
implements Function0 {
    public final LoginPanel model;

    @Override
    public final Object invoke() {
        LoginPanel loginPanel = this.model;
        // True only for a signed-in user who is not an admin, while adding channels
        // is allowed.
        boolean bl = !loginPanel.client.isCurrentUserAdmin() && loginPanel.client.isSignedIn() && AppGlobals.getConfig().getRestrictAddChannels().getValue();
        return bl;
    }

    public VisibilityCondition(LoginPanel model) {
        this.model = model;
    }
}
