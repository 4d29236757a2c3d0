/*
 * Runnable that, once posted, redraws one ProfileImageView and its enclosing layout so a changed
 * image repaints in place.
 */
package com.seldezo.ui;

import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Invalidates the ProfileImageView view and its parent.
 */
public final class ProfileImageInvalidator implements Runnable {

    public final ProfileImageView view;

    @Override
    public final void run() {
        final ImageView profileImageView = this.view;
        profileImageView.invalidate();
        final ViewParent layout = profileImageView.getParent();

        // The parent is a ViewParent, which need not be a View at the root of a hierarchy, so it
        // is invalidated only after the instanceof check.
        if (layout instanceof View) {
            ((View)layout).invalidate();
        }
    }

    public ProfileImageInvalidator(final ProfileImageView view) {
        this.view = view;
    }
}
