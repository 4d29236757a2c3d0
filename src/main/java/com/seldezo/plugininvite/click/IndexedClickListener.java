package com.seldezo.plugininvite.click;

import android.view.View;

// Forwards a click to the callback together with the index this listener was created for.
public final class IndexedClickListener implements View.OnClickListener {

    public IndexedClickListener(IndexedClickListener.ClickCallback callback, int index) {
        this.callback = callback;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        callback._internalCallbackOnClick(index, view);
    }

    final ClickCallback callback;
    final int index;

    public interface ClickCallback {
        void _internalCallbackOnClick(int index, View view);
    }
}
