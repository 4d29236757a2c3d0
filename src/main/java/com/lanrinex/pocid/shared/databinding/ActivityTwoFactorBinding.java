/*
 * Declares the typed view handle for the activity_two_factor layout. Each public final field holds
 * one view from that layout, assigned once in the constructor, and a bindable TwoFactorViewModel
 * reference is left for a concrete subclass to set through setViewModel. Instances come from the
 * static inflate and bind methods. The non-deprecated overloads supply DataBindingUtil's default
 * component, and the deprecated ones pass the layout resource to ViewDataBinding.
 */
package com.lanrinex.pocid.shared.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lanrinex.pocid.R;
import com.seldezo.ui.ProgressButton;
import com.seldezo.ui.TextViewEx;
import com.seldezo.ui.signin.TwoFactorViewModel;

public abstract class ActivityTwoFactorBinding extends ViewDataBinding {
    @NonNull
    public final ProgressButton button;
    @NonNull
    public final EditText editText;
    @NonNull
    public final TextViewEx error;
    @NonNull
    public final Guideline leftGuideline;
    /**
     * Marked Nullable, unlike the other guidelines, so code that uses leftLeftGuideline or
     * middleGuideline has to check for null first.
     */
    @Nullable
    public final Guideline leftLeftGuideline;
    @Nullable
    public final Guideline middleGuideline;
    @NonNull
    public final ConstraintLayout plugInRoot;
    @NonNull
    public final TextViewEx promptBody;
    @NonNull
    public final AppCompatButton resend;
    @NonNull
    public final Guideline rightGuideline;
    @NonNull
    public final Toolbar toolbar;
    /**
     * Null until a subclass stores a view model; getViewModel returns the stored value as it is.
     */
    @Bindable
    protected TwoFactorViewModel mViewModel;

    /**
     * The first three arguments go to ViewDataBinding. The rest are assigned to the fields of the
     * same name, so a subclass must pass the views in exactly this sequence.
     */
    protected ActivityTwoFactorBinding(Object _bindingComponent, View _root, int _localFieldCount,
        ProgressButton button, EditText editText, TextViewEx error, Guideline leftGuideline,
        Guideline leftLeftGuideline, Guideline middleGuideline, ConstraintLayout plugInRoot,
        TextViewEx promptBody, AppCompatButton resend, Guideline rightGuideline, Toolbar toolbar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.button = button;
        this.editText = editText;
        this.error = error;
        this.leftGuideline = leftGuideline;
        this.leftLeftGuideline = leftLeftGuideline;
        this.middleGuideline = middleGuideline;
        this.plugInRoot = plugInRoot;
        this.promptBody = promptBody;
        this.resend = resend;
        this.rightGuideline = rightGuideline;
        this.toolbar = toolbar;
    }

    /**
     * The concrete subclass decides how the value is stored in mViewModel.
     */
    public abstract void setViewModel(@Nullable TwoFactorViewModel viewModel);

    @Nullable
    public TwoFactorViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static ActivityTwoFactorBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default component; attachToRoot true adds the inflated tree to root, while
        // false uses root only for layout parameters.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityTwoFactorBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the resulting tree is detached.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityTwoFactorBinding bind(@NonNull View view) {
        // Wraps a view already inflated from activity_two_factor rather than creating new views.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ActivityTwoFactorBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // Hands the layout resource to ViewDataBinding, which inflates it and builds the matching
        // binding; the type argument fixes the return type.
        return ViewDataBinding.<ActivityTwoFactorBinding>inflateInternal(inflater, R.layout.activity_two_factor, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static ActivityTwoFactorBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable Object component) {
        // Same inflation with a null root and attachToRoot false.
        return ViewDataBinding.<ActivityTwoFactorBinding>inflateInternal(inflater, R.layout.activity_two_factor, null, false, component);
    }

    @Deprecated
    @NonNull
    public static ActivityTwoFactorBinding bind(@NonNull View view, @Nullable Object component) {
        // The inherited bind returns a ViewDataBinding, so the cast narrows it to this type.
        return (ActivityTwoFactorBinding)bind(component, view, R.layout.activity_two_factor);
    }
}
