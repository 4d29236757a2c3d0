/*
 * A layout inflater factory that replaces ListMenuItemView tags with ListMenuItemViewEx. Every
 * other tag goes to the activity's AppCompat delegate, so AppCompat's usual view substitution
 * still applies.
 */
package com.seldezo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.view.menu.ListMenuItemView;

import com.seldezo.ui.control.ListMenuItemViewEx;

class SeldezoLayoutFactory implements LayoutInflater.Factory2 {
    SeldezoLayoutFactory(SeldezoActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // The overload without a parent forwards with a null parent, so both inflation entry
        // points use the same mapping.
        return onCreateView(null, name, context, attrs);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // The match uses the full canonical class name, so only tags written with that exact name
        // are replaced.
        if (name.equals(ListMenuItemView.class.getCanonicalName())) {
            return new ListMenuItemViewEx(context, attrs);
        }
        return activity.getDelegate().createView(parent, name, context, attrs);
    }

    final SeldezoActivityBase activity;
}
