package com.seldezo.ui;

import android.content.DialogInterface;

public final class ContextMenuShowListener implements DialogInterface.OnShowListener {

    public final ContextMenu host;

    @Override
    public final void onShow(DialogInterface dialog) {
        // Dialog show is routed to onCancelled, which does the host's on-show setup.
        this.host.onCancelled();
    }

    
    public ContextMenuShowListener(ContextMenu host) {
        this.host = host;
    }
}
