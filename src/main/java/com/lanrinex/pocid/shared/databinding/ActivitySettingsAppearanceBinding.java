/*
 * Holds typed references to the appearance settings screen's views and its bindable
 * AppearanceViewModel, leaving setModel to a subclass. The static inflate and bind helpers all
 * resolve to R.layout.activity_settings_appearance. Overloads without a component use
 * DataBindingUtil's default component.
 */
package com.lanrinex.pocid.shared.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lanrinex.pocid.R;
import com.seldezo.ui.ScrollViewEx;
import com.seldezo.ui.SpinnerEx;
import com.seldezo.ui.SwitchEx;
import com.seldezo.ui.settings.appearance.AppearanceViewModel;

/**
 * Each public view field is set once in the constructor from the mapped layout and never changes.
 */
public abstract class ActivitySettingsAppearanceBinding extends ViewDataBinding {
  @NonNull
  public final ScrollViewEx appearanceScroll;

  @NonNull
  public final SwitchEx fixedOrientationSwitch;

  @NonNull
  public final TextView fontBoostGainLabel;

  @NonNull
  public final SeekBar fontBoostSeekBar;

  @NonNull
  public final TextView fontBoostTitle;

  @NonNull
  public final SpinnerEx languageSpinner;

  @NonNull
  public final TextView languageTitle;

  @NonNull
  public final SpinnerEx themeSpinner;

  @NonNull
  public final TextView themeTitle;

  /**
   * Read by getModel and written by the subclass's setModel. Being bindable lets observers hear
   * when the model changes.
   */
  @Bindable
  protected AppearanceViewModel mModel;

  /**
   * _localFieldCount tells the base class how many observable slots the subclass uses. The views
   * arrive already resolved by the subclass.
   */
  protected ActivitySettingsAppearanceBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ScrollViewEx appearanceScroll, SwitchEx fixedOrientationSwitch,
      TextView fontBoostGainLabel, SeekBar fontBoostSeekBar, TextView fontBoostTitle,
      SpinnerEx languageSpinner, TextView languageTitle, SpinnerEx themeSpinner,
      TextView themeTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.appearanceScroll = appearanceScroll;
    this.fixedOrientationSwitch = fixedOrientationSwitch;
    this.fontBoostGainLabel = fontBoostGainLabel;
    this.fontBoostSeekBar = fontBoostSeekBar;
    this.fontBoostTitle = fontBoostTitle;
    this.languageSpinner = languageSpinner;
    this.languageTitle = languageTitle;
    this.themeSpinner = themeSpinner;
    this.themeTitle = themeTitle;
  }

  public abstract void setModel(@Nullable AppearanceViewModel model);

  @Nullable
  public AppearanceViewModel getModel() {
    return mModel;
  }

  @NonNull
  public static ActivitySettingsAppearanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the default component, so callers don't need to supply one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivitySettingsAppearanceBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and does not attach.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivitySettingsAppearanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with attachToRoot false means the root view comes back detached, and the
    // caller must add it.
    return ViewDataBinding.<ActivitySettingsAppearanceBinding>inflateInternal(inflater, R.layout.activity_settings_appearance, null, false, component);
  }

  @Deprecated
  @NonNull
  public static ActivitySettingsAppearanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true, the inflated root is added to the given parent.
    return ViewDataBinding.<ActivitySettingsAppearanceBinding>inflateInternal(inflater, R.layout.activity_settings_appearance, root, attachToRoot, component);
  }

  public static ActivitySettingsAppearanceBinding bind(@NonNull View view) {
    // Binds an already inflated view using the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivitySettingsAppearanceBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Casts the result of the base bind for this layout id to this type.
    return (ActivitySettingsAppearanceBinding)bind(component, view, R.layout.activity_settings_appearance);
  }
}
