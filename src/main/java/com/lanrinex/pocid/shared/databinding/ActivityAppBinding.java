/*
 * Binds the views of the activity_app layout to typed public fields and holds an optional
 * StateViewModel for data binding. The inflate overloads build a new view hierarchy from
 * R.layout.activity_app, and the bind overloads wrap a view that was already inflated. Both paths
 * go through the ViewDataBinding base, which creates a concrete subclass; that subclass finds the
 * views and passes them into the protected constructor. Overloads without a component argument use
 * DataBindingUtil.getDefaultComponent(). Setting the model is left to the subclass.
 */
package com.lanrinex.pocid.shared.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lanrinex.pocid.R;
import com.seldezo.ui.ImageViewEx;
import com.seldezo.ui.LinearLayoutEx;
import com.seldezo.ui.SlidingLinearLayout;
import com.seldezo.ui.StateViewModel;
import com.seldezo.ui.TextViewEx;
import com.seldezo.ui.ViewFlipper;

public abstract class ActivityAppBinding extends ViewDataBinding {
  @NonNull
  public final ViewFlipper flipper;

  @NonNull
  public final SlidingLinearLayout message;

  @NonNull
  public final View messageCancel;

  @NonNull
  public final ImageViewEx messageIcon;

  @NonNull
  public final TextViewEx messageInfo;

  @NonNull
  public final TextViewEx messageName;

  @NonNull
  public final ProgressBar messageProgress;

  @NonNull
  public final View messageSignin;

  @NonNull
  public final View persistentNotification;

  @NonNull
  public final LinearLayoutEx root;

  /**
   * Backing field for getModel. Subclasses write it in setModel, and it stays null until a model
   * is supplied.
   */
  @Bindable
  protected StateViewModel mModel;

  /**
   * Each view argument is stored unchanged in its final field. _localFieldCount tells the base how
   * many observable values the subclass will register.
   */
  protected ActivityAppBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ViewFlipper flipper, SlidingLinearLayout message, View messageCancel, ImageViewEx messageIcon,
      TextViewEx messageInfo, TextViewEx messageName, ProgressBar messageProgress,
      View messageSignin, View persistentNotification, LinearLayoutEx root) {
    super(_bindingComponent, _root, _localFieldCount);
    this.flipper = flipper;
    this.message = message;
    this.messageCancel = messageCancel;
    this.messageIcon = messageIcon;
    this.messageInfo = messageInfo;
    this.messageName = messageName;
    this.messageProgress = messageProgress;
    this.messageSignin = messageSignin;
    this.persistentNotification = persistentNotification;
    this.root = root;
  }

  public abstract void setModel(@Nullable StateViewModel model);

  @Nullable
  public StateViewModel getModel() {
    return mModel;
  }

  @NonNull
  public static ActivityAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true the inflated layout is added to root. With false, root only supplies
    // layout parameters and the caller attaches the result.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityAppBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the caller must add the returned root view to a hierarchy
    // itself.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityAppBinding>inflateInternal(inflater, R.layout.activity_app, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static ActivityAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityAppBinding>inflateInternal(inflater, R.layout.activity_app, null, false, component);
  }

  public static ActivityAppBinding bind(@NonNull View view) {
    // The view must come from R.layout.activity_app, because the base looks up the binding by that
    // layout id.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityAppBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast is needed because the base bind returns a general ViewDataBinding.
    return (ActivityAppBinding)bind(component, view, R.layout.activity_app);
  }
}
