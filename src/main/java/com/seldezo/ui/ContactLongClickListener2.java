package com.seldezo.ui;

import android.view.View;

public final class ContactLongClickListener2 implements View.OnLongClickListener {

    public final DetailsView handler;
    public final MainActivity activity;

    @Override
    public final boolean onLongClick(final View argument0) {
        final DetailsView detailsView = this.handler;
        final DetailsView detailsView2 = detailsView;
        final MainActivity context = this.activity;
        final View view = argument0;
        detailsView2.onAlertLongClick(context, view);
        // Returning true consumes the long click, so no normal click or context menu follows it.
        return true;
    }

    public ContactLongClickListener2(final DetailsView detailsView, final MainActivity mainActivity) {
        this.handler = detailsView;
        this.activity = mainActivity;
    }
}
