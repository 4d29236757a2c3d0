/*
 * Remote-config callback that passes the fetch result flag, true or false, unchanged to the
 * application's requestFirebaseConfig method.
 */
package com.seldezo.ui;

import com.seldezo.platform.RemoteConfigCallback;

public final class ApplicationSettingsAdapter implements RemoteConfigCallback {

    public final SeldezoBaseApplication listener;

    public ApplicationSettingsAdapter(SeldezoBaseApplication listener) {
        this.listener = listener;
    }

    @Override
    public final void onFetchResult(boolean result) {
        SeldezoBaseApplication listener = this.listener;
        listener.requestFirebaseConfig(result);
    }

}
