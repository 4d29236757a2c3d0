/*
 * Declares the typed view handle for the activity_transform layout. Each public final field holds
 * one view from that layout, and a bindable model reference is kept for a concrete subclass to
 * fill in through setModel. Callers get an instance through the static inflate or bind methods.
 * The non-deprecated overloads pass DataBindingUtil's default component to the deprecated ones,
 * which hand the layout resource to ViewDataBinding for inflation or binding. Views arrive already
 * resolved in the constructor, so the fields stay fixed for the lifetime of the binding.
 */
package com.lanrinex.pocid.shared.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lanrinex.pocid.R;
import com.seldezo.ui.ConstrainedButton;
import com.seldezo.ui.ImageViewEx;
import com.seldezo.ui.ListViewEx;
import com.seldezo.ui.ViewFlipper;
import com.seldezo.ui.addons.transform.TransformFlowViewModel;

public abstract class ActivityTransformBinding extends ViewDataBinding {
    /**
     * Fields marked NonNull are assigned once in the constructor from views the subclass has
     * already looked up, and the annotation marks them as not expected to be null.
     */
    @NonNull
    public final ViewFlipper flipper;
    @NonNull
    public final ConstrainedButton page1Button;
    @NonNull
    public final EditText page1Company;
    @NonNull
    public final TextView page1CompanyTitle;
    @NonNull
    public final EditText page1Email;
    @NonNull
    public final TextView page1EmailTitle;
    @NonNull
    public final EditText page1Name;
    @NonNull
    public final TextView page1NameTitle;
    @NonNull
    public final EditText page1Network;
    @NonNull
    public final TextView page1NetworkDomain;
    @NonNull
    public final TextView page1NetworkTitle;
    @NonNull
    public final TextView page1Subtitle;
    @NonNull
    public final ConstrainedButton page2Button;
    @NonNull
    public final TextView page2EmptyText;
    @NonNull
    public final ListViewEx page2Users;
    @NonNull
    public final ConstrainedButton page3ButtonClose;
    @NonNull
    public final ConstrainedButton page3ButtonSignIn;
    @NonNull
    public final TextView page3Info;
    @NonNull
    public final ImageViewEx page3Logo;
    @NonNull
    public final TextView page3Subtitle;
    /**
     * Holds whatever the concrete subclass's setModel last stored; getModel returns it unchanged,
     * and it stays null until a model is set.
     */
    @Bindable
    protected TransformFlowViewModel mModel;

    /**
     * The three leading arguments go straight to ViewDataBinding, where _localFieldCount is the
     * number of observable fields the binding tracks. Each remaining argument is assigned to the
     * field of the same name, so a subclass must pass the views in exactly this order.
     */
    protected ActivityTransformBinding(Object _bindingComponent, View _root, int _localFieldCount,
        ViewFlipper flipper, ConstrainedButton page1Button, EditText page1Company,
        TextView page1CompanyTitle, EditText page1Email, TextView page1EmailTitle,
        EditText page1Name, TextView page1NameTitle, EditText page1Network,
        TextView page1NetworkDomain, TextView page1NetworkTitle, TextView page1Subtitle,
        ConstrainedButton page2Button, TextView page2EmptyText, ListViewEx page2Users,
        ConstrainedButton page3ButtonClose, ConstrainedButton page3ButtonSignIn,
        TextView page3Info, ImageViewEx page3Logo, TextView page3Subtitle) {
        super(_bindingComponent, _root, _localFieldCount);
        this.flipper = flipper;
        this.page1Button = page1Button;
        this.page1Company = page1Company;
        this.page1CompanyTitle = page1CompanyTitle;
        this.page1Email = page1Email;
        this.page1EmailTitle = page1EmailTitle;
        this.page1Name = page1Name;
        this.page1NameTitle = page1NameTitle;
        this.page1Network = page1Network;
        this.page1NetworkDomain = page1NetworkDomain;
        this.page1NetworkTitle = page1NetworkTitle;
        this.page1Subtitle = page1Subtitle;
        this.page2Button = page2Button;
        this.page2EmptyText = page2EmptyText;
        this.page2Users = page2Users;
        this.page3ButtonClose = page3ButtonClose;
        this.page3ButtonSignIn = page3ButtonSignIn;
        this.page3Info = page3Info;
        this.page3Logo = page3Logo;
        this.page3Subtitle = page3Subtitle;
    }

    /**
     * Implemented by the concrete subclass, which stores the value in mModel.
     */
    public abstract void setModel(@Nullable TransformFlowViewModel model);

    @Nullable
    public TransformFlowViewModel getModel() {
        return mModel;
    }

    @NonNull
    public static ActivityTransformBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Delegates with the default component; attachToRoot true adds the inflated tree to root,
        // while false uses root only for layout parameters.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityTransformBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the resulting tree is not attached anywhere and gets no
        // parent layout parameters.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityTransformBinding bind(@NonNull View view) {
        // Wraps a view already inflated from activity_transform rather than creating new views.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ActivityTransformBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // Passes the layout resource so ViewDataBinding can inflate it and create the matching
        // binding; the type argument fixes the return type.
        return ViewDataBinding.<ActivityTransformBinding>inflateInternal(inflater, R.layout.activity_transform, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static ActivityTransformBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable Object component) {
        // Same inflation with a null root and attachToRoot false.
        return ViewDataBinding.<ActivityTransformBinding>inflateInternal(inflater, R.layout.activity_transform, null, false, component);
    }

    @Deprecated
    @NonNull
    public static ActivityTransformBinding bind(@NonNull View view, @Nullable Object component) {
        // The inherited bind returns a ViewDataBinding, so the cast narrows it; it relies on the
        // view having come from activity_transform.
        return (ActivityTransformBinding)bind(component, view, R.layout.activity_transform);
    }
}
