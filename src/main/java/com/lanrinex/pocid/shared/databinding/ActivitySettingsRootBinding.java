/*
 * Gives typed access to the RecyclerViewEx of the activity_settings_root layout and holds a
 * SettingsRootViewModel for it. The inflate and bind overloads all reach ViewDataBinding with this
 * one layout id, falling back to the default binding component. Each returns a subclass that
 * supplies setModel.
 */
package com.lanrinex.pocid.shared.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lanrinex.pocid.R;
import com.seldezo.ui.RecyclerViewEx;
import com.seldezo.ui.settings.root.SettingsRootViewModel;

public abstract class ActivitySettingsRootBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerViewEx recyclerView;

  /**
   * Stays null until a subclass's setModel fills it; getModel hands back the same reference.
   */
  @Bindable
  protected SettingsRootViewModel mModel;

  /**
   * Takes the recycler view a subclass has already located and keeps it in a final field.
   */
  protected ActivitySettingsRootBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerViewEx recyclerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.recyclerView = recyclerView;
  }

  public abstract void setModel(@Nullable SettingsRootViewModel model);

  @Nullable
  public SettingsRootViewModel getModel() {
    return mModel;
  }

  @NonNull
  public static ActivitySettingsRootBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and attachToRoot false, so the returned root is not yet in any view
    // hierarchy.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivitySettingsRootBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivitySettingsRootBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When root is null, LayoutInflater ignores attachToRoot and only inflates.
    return ViewDataBinding.<ActivitySettingsRootBinding>inflateInternal(inflater, R.layout.activity_settings_root, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static ActivitySettingsRootBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivitySettingsRootBinding>inflateInternal(inflater, R.layout.activity_settings_root, null, false, component);
  }

  public static ActivitySettingsRootBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivitySettingsRootBinding bind(@NonNull View view, @Nullable Object component) {
    // The general bind result is cast here, so the view must come from activity_settings_root.
    return (ActivitySettingsRootBinding)bind(component, view, R.layout.activity_settings_root);
  }
}
