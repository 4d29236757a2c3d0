/*
 * Gives typed access to the views of the activity_start_shift layout and holds a
 * StartShiftViewModel for them. The views are a toolbar, a profile, a label, a text entry, an
 * error text, a progress button, an emergency TrackingButton with its spacer, and a
 * ConstraintLayout root for the plug-in area. Four fields, boundary, the two guidelines and space,
 * are nullable, so callers must check them before use. The inflate and bind overloads all end in
 * ViewDataBinding with this layout id, defaulting the binding component. Each returns a subclass
 * that implements setViewModel.
 */
package com.lanrinex.pocid.shared.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lanrinex.pocid.R;
import com.seldezo.ui.ProgressButton;
import com.seldezo.ui.TextViewEx;
import com.seldezo.ui.shareddevicesplugin.StartShiftProfile;
import com.seldezo.ui.shareddevicesplugin.StartShiftViewModel;
import com.seldezo.ui.shareddevicesplugin.TrackingButton;

public abstract class ActivityStartShiftBinding extends ViewDataBinding {
  /**
   * May be null, unlike most fields here; check it before use.
   */
  @Nullable
  public final View boundary;

  @NonNull
  public final ProgressButton button;

  @NonNull
  public final EditText editText;

  @NonNull
  public final TrackingButton emergency;

  @NonNull
  public final Space emergencySpace;

  @NonNull
  public final TextViewEx error;

  @NonNull
  public final TextViewEx label;

  /**
   * Nullable like rightGuideline, so any code reading either guideline needs a null check.
   */
  @Nullable
  public final Guideline leftGuideline;

  @NonNull
  public final ConstraintLayout plugInRoot;

  @NonNull
  public final StartShiftProfile profile;

  @Nullable
  public final Guideline rightGuideline;

  @Nullable
  public final Space space;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Named mViewModel rather than mModel, so its setter is setViewModel. It stays null until a
   * subclass stores a value.
   */
  @Bindable
  protected StartShiftViewModel mViewModel;

  /**
   * Stores the views a subclass found. The arguments follow the alphabetical field order, and the
   * nullable ones may arrive as null.
   */
  protected ActivityStartShiftBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View boundary, ProgressButton button, EditText editText, TrackingButton emergency,
      Space emergencySpace, TextViewEx error, TextViewEx label, Guideline leftGuideline,
      ConstraintLayout plugInRoot, StartShiftProfile profile, Guideline rightGuideline, Space space,
      Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.boundary = boundary;
    this.button = button;
    this.editText = editText;
    this.emergency = emergency;
    this.emergencySpace = emergencySpace;
    this.error = error;
    this.label = label;
    this.leftGuideline = leftGuideline;
    this.plugInRoot = plugInRoot;
    this.profile = profile;
    this.rightGuideline = rightGuideline;
    this.space = space;
    this.toolbar = toolbar;
  }

  public abstract void setViewModel(@Nullable StartShiftViewModel viewModel);

  @Nullable
  public StartShiftViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ActivityStartShiftBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and attachToRoot false, so the caller attaches the returned root itself.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityStartShiftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityStartShiftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With a non-null root and attachToRoot true, the inflated layout is added to that parent.
    return ViewDataBinding.<ActivityStartShiftBinding>inflateInternal(inflater, R.layout.activity_start_shift, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static ActivityStartShiftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityStartShiftBinding>inflateInternal(inflater, R.layout.activity_start_shift, null, false, component);
  }

  public static ActivityStartShiftBinding bind(@NonNull View view) {
    // Binds an existing view instead of inflating, filling in the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityStartShiftBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast requires a view inflated from activity_start_shift.
    return (ActivityStartShiftBinding)bind(component, view, R.layout.activity_start_shift);
  }
}
