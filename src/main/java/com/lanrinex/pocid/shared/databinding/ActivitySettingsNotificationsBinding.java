/*
 * Gives typed access to the single RecyclerViewEx of the activity_settings_notifications layout
 * and holds a NotificationSettingsViewModel for it. Every inflate and bind overload ends in
 * ViewDataBinding with this layout id, using the default binding component when the caller gives
 * none. Each returns a subclass that implements setModel.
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
import com.seldezo.ui.settings.notifications.NotificationSettingsViewModel;

public abstract class ActivitySettingsNotificationsBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerViewEx recycler;

  /**
   * Null until a subclass's setModel stores a model; getModel returns this field as it is.
   */
  @Bindable
  protected NotificationSettingsViewModel mModel;

  /**
   * Stores the recycler that a subclass has already found in the inflated tree.
   */
  protected ActivitySettingsNotificationsBinding(Object _bindingComponent, View _root,
      int _localFieldCount, RecyclerViewEx recycler) {
    super(_bindingComponent, _root, _localFieldCount);
    this.recycler = recycler;
  }

  public abstract void setModel(@Nullable NotificationSettingsViewModel model);

  @Nullable
  public NotificationSettingsViewModel getModel() {
    return mModel;
  }

  @NonNull
  public static ActivitySettingsNotificationsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and attachToRoot false, so the caller must place the root view
    // itself.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivitySettingsNotificationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivitySettingsNotificationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With a non-null root and attachToRoot true, the new layout is added to that parent.
    return ViewDataBinding.<ActivitySettingsNotificationsBinding>inflateInternal(inflater, R.layout.activity_settings_notifications, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static ActivitySettingsNotificationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivitySettingsNotificationsBinding>inflateInternal(inflater, R.layout.activity_settings_notifications, null, false, component);
  }

  public static ActivitySettingsNotificationsBinding bind(@NonNull View view) {
    // Wraps an existing view from this layout instead of inflating a new one.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivitySettingsNotificationsBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast requires that the view was inflated from activity_settings_notifications.
    return (ActivitySettingsNotificationsBinding)bind(component, view, R.layout.activity_settings_notifications);
  }
}
