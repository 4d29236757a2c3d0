/*
 * Gives typed access to the views of the activity_location_tracking layout and holds a
 * LocationTrackingViewModel for data binding. The inflate overloads build a new hierarchy from
 * R.layout.activity_location_tracking, and bind wraps a view inflated elsewhere. In both cases the
 * ViewDataBinding base produces the concrete subclass, which passes the resolved views into the
 * protected constructor. Overloads without a component fall back to
 * DataBindingUtil.getDefaultComponent(). The subclass implements setViewModel and keeps the views
 * current when the model or its values change.
 */
package com.lanrinex.pocid.shared.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.lanrinex.pocid.R;
import com.seldezo.ui.TextViewEx;
import com.seldezo.ui.locationtracking.LocationTrackingViewModel;

public abstract class ActivityLocationTrackingBinding extends ViewDataBinding {
  @NonNull
  public final Button button;

  @NonNull
  public final TextViewEx description;

  @NonNull
  public final LottieAnimationView illustration;

  /**
   * Unlike most of the views here, this field is marked nullable, so callers must check it for
   * null before use.
   */
  @Nullable
  public final Guideline leftGuideline;

  @NonNull
  public final TextViewEx message;

  @NonNull
  public final ConstraintLayout plugInRoot;

  /**
   * Same nullability rule as leftGuideline: check for null before use.
   */
  @Nullable
  public final Guideline rightGuideline;

  @NonNull
  public final ScrollView scrollview;

  @NonNull
  public final TextViewEx title;

  /**
   * Backing field for getViewModel. The subclass writes it in setViewModel, and it is null until a
   * model is supplied.
   */
  @Bindable
  protected LocationTrackingViewModel mViewModel;

  /**
   * Stores each view as given. _localFieldCount is the number of observable values the subclass
   * will register with the base.
   */
  protected ActivityLocationTrackingBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Button button, TextViewEx description,
      LottieAnimationView illustration, Guideline leftGuideline, TextViewEx message,
      ConstraintLayout plugInRoot, Guideline rightGuideline, ScrollView scrollview,
      TextViewEx title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.button = button;
    this.description = description;
    this.illustration = illustration;
    this.leftGuideline = leftGuideline;
    this.message = message;
    this.plugInRoot = plugInRoot;
    this.rightGuideline = rightGuideline;
    this.scrollview = scrollview;
    this.title = title;
  }

  public abstract void setViewModel(@Nullable LocationTrackingViewModel viewModel);

  @Nullable
  public LocationTrackingViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ActivityLocationTrackingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot false, root only supplies layout parameters and the caller attaches the
    // returned view.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityLocationTrackingBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the caller must attach the returned root view.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityLocationTrackingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityLocationTrackingBinding>inflateInternal(inflater, R.layout.activity_location_tracking, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static ActivityLocationTrackingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityLocationTrackingBinding>inflateInternal(inflater, R.layout.activity_location_tracking, null, false, component);
  }

  public static ActivityLocationTrackingBinding bind(@NonNull View view) {
    // The view must have been inflated from activity_location_tracking, because the lookup is
    // keyed by that layout id.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityLocationTrackingBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast narrows the general ViewDataBinding returned by the base.
    return (ActivityLocationTrackingBinding)bind(component, view, R.layout.activity_location_tracking);
  }
}
