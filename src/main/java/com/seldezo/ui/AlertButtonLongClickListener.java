package com.seldezo.ui;

import android.view.View;

public final class AlertButtonLongClickListener implements View.OnLongClickListener {

    public final DetailsView handler;
    public final MainActivity activity;

    @Override
    public final boolean onLongClick(final View view) {
        this.handler.onAlertLongClick(this.activity, view);
        // Returning true consumes the long click, so no normal click or context menu follows it.
        return true;
    }

    public AlertButtonLongClickListener(final DetailsView detailsView, final MainActivity mainActivity) {
        this.handler = detailsView;
        this.activity = mainActivity;
    }
}
