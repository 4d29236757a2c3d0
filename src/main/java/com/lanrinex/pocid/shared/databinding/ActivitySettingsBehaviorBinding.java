/*
 * Declares typed handles to every view of the behavior settings layout, along with the model field
 * and the static factories a screen uses to get a binding. The inflate overloads that take no
 * component add DataBindingUtil.getDefaultComponent() and then reach
 * ViewDataBinding.inflateInternal with R.layout.activity_settings_behavior. The bind overloads do
 * the same for a view that already exists. The views arrive through the constructor from a
 * subclass, which also implements setModel. Callers read the public final fields directly, so each
 * one is set once and never replaced.
 */
package com.lanrinex.pocid.shared.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lanrinex.pocid.R;
import com.seldezo.ui.SpinnerEx;
import com.seldezo.ui.SwitchEx;
import com.seldezo.ui.settings.behavior.BehaviorViewModel;

public abstract class ActivitySettingsBehaviorBinding extends ViewDataBinding {
  @NonNull
  public final SpinnerEx activateContactSpinner;

  @NonNull
  public final TextView activateContactTitle;

  @NonNull
  public final SwitchEx alwaysOn;

  @NonNull
  public final SwitchEx autoAvailableOnSendSwitch;

  @NonNull
  public final SwitchEx autoBusyOnSilentSwitch;

  @NonNull
  public final SwitchEx autoStartSwitch;

  @NonNull
  public final Button batteryOptimizationsButton;

  @NonNull
  public final LinearLayout batteryOptimizationsGroup;

  @NonNull
  public final TextView batteryOptimizationsWarning;

  @NonNull
  public final Button drawOverlaysButton;

  @NonNull
  public final LinearLayout drawOverlaysGroup;

  @NonNull
  public final TextView drawOverlaysWarning;

  /**
   * Typed as plain View, unlike the LinearLayout groups, so callers need a cast before using any
   * LinearLayout method on it.
   */
  @NonNull
  public final View pushNotificationsGroup;

  @NonNull
  public final SwitchEx pushNotificationsSwitch;

  @NonNull
  public final SwitchEx saveCameraPhotosSwitch;

  @NonNull
  public final LinearLayout showOnIncomingGroup;

  @NonNull
  public final SwitchEx showOnIncomingSwitch;

  @NonNull
  public final SwitchEx startOnIncomingAudioSwitch;

  @NonNull
  public final SwitchEx useSystemCameraSwitch;

  @NonNull
  public final SwitchEx wakeOnIncomingSwitch;

  /**
   * Also typed as plain View; it is set once in the constructor, like every other field here.
   */
  @NonNull
  public final View workingInBackgroundGroup;

  /**
   * Marked bindable, but only a subclass's setModel assigns it; getModel returns it as is, so it
   * may be null.
   */
  @Bindable
  protected BehaviorViewModel mModel;

  /**
   * Each of the twenty-one views is stored in the field of the same name, in parameter order. A
   * subclass must pass them in exactly this order, because many share the SwitchEx type and a swap
   * would still compile. _localFieldCount goes to ViewDataBinding as the number of observable
   * fields it may track.
   */
  protected ActivitySettingsBehaviorBinding(Object _bindingComponent, View _root,
      int _localFieldCount, SpinnerEx activateContactSpinner, TextView activateContactTitle,
      SwitchEx alwaysOn, SwitchEx autoAvailableOnSendSwitch, SwitchEx autoBusyOnSilentSwitch,
      SwitchEx autoStartSwitch, Button batteryOptimizationsButton,
      LinearLayout batteryOptimizationsGroup, TextView batteryOptimizationsWarning,
      Button drawOverlaysButton, LinearLayout drawOverlaysGroup, TextView drawOverlaysWarning,
      View pushNotificationsGroup, SwitchEx pushNotificationsSwitch,
      SwitchEx saveCameraPhotosSwitch, LinearLayout showOnIncomingGroup,
      SwitchEx showOnIncomingSwitch, SwitchEx startOnIncomingAudioSwitch,
      SwitchEx useSystemCameraSwitch, SwitchEx wakeOnIncomingSwitch,
      View workingInBackgroundGroup) {
    super(_bindingComponent, _root, _localFieldCount);
    this.activateContactSpinner = activateContactSpinner;
    this.activateContactTitle = activateContactTitle;
    this.alwaysOn = alwaysOn;
    this.autoAvailableOnSendSwitch = autoAvailableOnSendSwitch;
    this.autoBusyOnSilentSwitch = autoBusyOnSilentSwitch;
    this.autoStartSwitch = autoStartSwitch;
    this.batteryOptimizationsButton = batteryOptimizationsButton;
    this.batteryOptimizationsGroup = batteryOptimizationsGroup;
    this.batteryOptimizationsWarning = batteryOptimizationsWarning;
    this.drawOverlaysButton = drawOverlaysButton;
    this.drawOverlaysGroup = drawOverlaysGroup;
    this.drawOverlaysWarning = drawOverlaysWarning;
    this.pushNotificationsGroup = pushNotificationsGroup;
    this.pushNotificationsSwitch = pushNotificationsSwitch;
    this.saveCameraPhotosSwitch = saveCameraPhotosSwitch;
    this.showOnIncomingGroup = showOnIncomingGroup;
    this.showOnIncomingSwitch = showOnIncomingSwitch;
    this.startOnIncomingAudioSwitch = startOnIncomingAudioSwitch;
    this.useSystemCameraSwitch = useSystemCameraSwitch;
    this.wakeOnIncomingSwitch = wakeOnIncomingSwitch;
    this.workingInBackgroundGroup = workingInBackgroundGroup;
  }

  /**
   * Implementations choose whether storing the model also triggers a rebind.
   */
  public abstract void setModel(@Nullable BehaviorViewModel model);

  @Nullable
  public BehaviorViewModel getModel() {
    return mModel;
  }

  @NonNull
  public static ActivitySettingsBehaviorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivitySettingsBehaviorBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and does not attach, so the returned root has no parent layout parameters
    // applied until the caller adds it somewhere.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySettingsBehaviorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivitySettingsBehaviorBinding>inflateInternal(inflater, R.layout.activity_settings_behavior, null, false, component);
  }

  @NonNull
  @Deprecated
  public static ActivitySettingsBehaviorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // All inflate overloads end here. attachToRoot and root go straight to the library, so
    // attaching needs a non-null root.
    return ViewDataBinding.<ActivitySettingsBehaviorBinding>inflateInternal(inflater, R.layout.activity_settings_behavior, root, attachToRoot, component);
  }

  public static ActivitySettingsBehaviorBinding bind(@NonNull View view) {
    // Uses the default component, like the parameterless inflate, so binding an existing view and
    // inflating a new one both use it.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivitySettingsBehaviorBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The component goes first to match ViewDataBinding.bind, and the library result is cast to
    // this binding type.
    return (ActivitySettingsBehaviorBinding)bind(component, view, R.layout.activity_settings_behavior);
  }
}
