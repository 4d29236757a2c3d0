/*
 * A rounded frame whose profile_toolbar child can be toggled by tapping the frame and can hide
 * itself after 3000 ms. In collapsible mode the frame registers itself as its own click listener
 * and forwards clicks to the caller's listener, which it holds only through a weak reference.
 * Otherwise the caller's listener is installed directly and the toolbar is kept shown. At most one
 * pending delayed toolbar change is tracked, so that a new toggle, a mode change or detachment can
 * cancel it.
 */
package com.seldezo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lanrinex.pocid.R;

import java.lang.ref.WeakReference;

public class ProfileFrameLayout extends RoundedFrameLayout implements View.OnClickListener {

    public ProfileFrameLayout(Context context) {
        super(context);
    }

    public ProfileFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    private boolean toolbarShown;
    private WeakReference<OnClickListener> clickListenerRef;
    private boolean collapsible;
    private boolean autoHide;

    /**
     * The delayed toolbar change waiting in the view's queue, or null; cancelHide removes it.
     */
    private Runnable hideRunnable = null;

    private void cancelHide() {
        if (hideRunnable != null) {
            removeCallbacks(hideRunnable);
            hideRunnable = null;
        }
    }

    /**
     * A positive delay schedules this same call with delay 0 and records it as hideRunnable; a
     * missing toolbar view leaves toolbarShown unchanged.
     */
    private void setToolbarVisible(final boolean visible, long delay) {
        cancelHide();
        if (delay > 0) {
            postDelayed(hideRunnable = () -> { setToolbarVisible(visible, 0); }, delay);
            return;
        }
        SlidingLinearLayout toolbar = (SlidingLinearLayout)findViewById(R.id.profile_toolbar);
        if (toolbar == null) {
            return;
        }
        toolbarShown = visible;
        toolbar.setShown(visible, true, null);
    }

    /**
     * Does nothing when neither flag changes. The click target is reinstalled only if collapsible
     * changed, the toolbar is forced visible when the frame is not collapsible, and a 3000 ms hide
     * starts when it is collapsible with autoHide.
     */
    public void setCollapsible(boolean collapsible, boolean autoHide) {
        boolean collapsibleChanged = (collapsible != this.collapsible);
        boolean hideChanged = (autoHide != this.autoHide);
        if (!collapsibleChanged && !hideChanged) {
            return;
        }
        if (collapsibleChanged) {
            this.collapsible = collapsible;
            OnClickListener l = null;
            if (collapsible) {
                l = this;
            }
            else if (this.clickListenerRef != null) {
                l = this.clickListenerRef.get();
            }
            super.setOnClickListener(l);
        }
        this.autoHide = autoHide;
        cancelHide();
        if (!this.collapsible) {
            setToolbarVisible(true, 0);
        }
        if (this.collapsible && autoHide) {
            setToolbarVisible(false, 3000);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Attaching always shows the toolbar first, then restarts the auto-hide timer and
        // reinstalls the listener that onDetachedFromWindow removed.
        setToolbarVisible(true, 0);
        if (collapsible && autoHide) {
            setToolbarVisible(false, 3000);
        }
        OnClickListener l = null;
        if (collapsible) {
            l = this;
        }
        else if (this.clickListenerRef != null) {
            l = this.clickListenerRef.get();
        }
        super.setOnClickListener(l);
    }

    @Override
    public void onClick(View v) {
        if (collapsible) {
            cancelHide();
            // Toggles from the last applied state; with autoHide, a shown toolbar becomes hidden,
            // while a hidden one becomes shown and is hidden again 3000 ms later.
            setToolbarVisible(!toolbarShown, 0);
            if (toolbarShown && autoHide) {
                setToolbarVisible(false, 3000);
            }
            if (this.clickListenerRef == null) {
                return;
            }
            OnClickListener listener = this.clickListenerRef.get();
            if (listener != null) {
                listener.onClick(v);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        super.setOnClickListener(null);
        cancelHide();
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The caller's listener is held only weakly, so the caller has to keep its own reference
        // to it; in collapsible mode the frame stays the real listener and forwards clicks to it.
        this.clickListenerRef = (l != null) ? new WeakReference<>(l) : null;
        super.setOnClickListener(this.collapsible ? this : l);
    }
}
