package com.lanrinex.pocid.shared.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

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
import com.seldezo.ui.profileupdate.ProfileUpdateViewModel;
import com.seldezo.ui.shareddevicesplugin.StartShiftProfile;

/**
 * Holds the typed views of activity_profile_update and its viewModel variable; the subclass binds
 * them.
 */
public abstract class ActivityProfileUpdateBinding extends ViewDataBinding {
  @NonNull
  public final ProgressButton button;

  @NonNull
  public final EditText editText;

  @NonNull
  public final TextViewEx error;

  @NonNull
  public final TextViewEx label;

  @NonNull
  public final Guideline leftGuideline;

  @NonNull
  public final ConstraintLayout plugInRoot;

  @NonNull
  public final StartShiftProfile profile;

  @NonNull
  public final Guideline rightGuideline;

  @NonNull
  public final Toolbar toolbar;

  @Bindable
  protected ProfileUpdateViewModel mViewModel;

  protected ActivityProfileUpdateBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ProgressButton button, EditText editText, TextViewEx error, TextViewEx label,
      Guideline leftGuideline, ConstraintLayout plugInRoot, StartShiftProfile profile,
      Guideline rightGuideline, Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.button = button;
    this.editText = editText;
    this.error = error;
    this.label = label;
    this.leftGuideline = leftGuideline;
    this.plugInRoot = plugInRoot;
    this.profile = profile;
    this.rightGuideline = rightGuideline;
    this.toolbar = toolbar;
  }

  public abstract void setViewModel(@Nullable ProfileUpdateViewModel viewModel);

  @Nullable
  public ProfileUpdateViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ActivityProfileUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.<ActivityProfileUpdateBinding>inflateInternal(inflater, R.layout.activity_profile_update, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityProfileUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return ViewDataBinding.<ActivityProfileUpdateBinding>inflateInternal(inflater, R.layout.activity_profile_update, null, false, DataBindingUtil.getDefaultComponent());
  }

  public static ActivityProfileUpdateBinding bind(@NonNull View view) {
    return (ActivityProfileUpdateBinding)bind(DataBindingUtil.getDefaultComponent(), view, R.layout.activity_profile_update);
  }
}
