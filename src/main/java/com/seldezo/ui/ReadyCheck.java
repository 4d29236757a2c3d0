/*
 * Kotlin function returning Boolean true only when the owner's client is signed in and its session
 * is ready. isSessionReady is not called when signed out.
 */
package com.seldezo.ui;

import kotlin.jvm.functions.Function0;

public final class ReadyCheck implements Function0 {
    public ReadyCheck(ContactListController owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        LoginPanel panel = this.owner;
        return Boolean.valueOf(!panel.client.isSignedIn() ? false : panel.client.isSessionReady());
    }

    public final ContactListController owner;
}
