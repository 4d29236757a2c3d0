/*
 * Declares the typed handle for the invite screen's layout: the constructor receives views that
 * were already found and keeps seven of them in public final fields, while the two guidelines and
 * the constraint root are accepted but not stored. The view model sits in a protected @Bindable
 * field, which subclasses read when they push values into these views and when they route clicks.
 */
package com.seldezo.plugininvite.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.seldezo.plugininvite.InviteViewModel;
import com.seldezo.ui.ProgressButton;
import com.seldezo.ui.TextViewEx;

public abstract class InviteBinding extends ViewDataBinding {
    @NonNull
    public final ProgressButton sendButton;
    @NonNull
    public final EditText nameEditText;
    @NonNull
    public final TextViewEx descriptionView;
    @NonNull
    public final EditText addressEditText;
    @NonNull
    public final Button actionButton;
    @NonNull
    public final TextViewEx footerView;
    @NonNull
    public final Toolbar toolbar;
    @Bindable
    protected InviteViewModel viewModel;

    protected InviteBinding(Object _bindingComponent, View _root, int _localFieldCount,
        ProgressButton sendButton, EditText nameEditText, TextViewEx descriptionView, Guideline leftGuideline, EditText addressEditText,
        Button actionButton, ConstraintLayout plugInRoot, TextViewEx footerView, Guideline rightGuideline, Toolbar toolbar) {
        // _localFieldCount lets the base class size its table of observed values; the subclass
        // passes 11, one for each LiveData slot it watches.
        super(_bindingComponent, _root, _localFieldCount);
        this.sendButton = sendButton;
        this.nameEditText = nameEditText;
        this.descriptionView = descriptionView;
        this.addressEditText = addressEditText;
        this.actionButton = actionButton;
        this.footerView = footerView;
        this.toolbar = toolbar;
    }
}
