/*
 * Base binding for the settings_item_highlighted layout. It has the same views, item field and
 * entry-point shapes as the plain settings row binding, but inflates and binds
 * R.layout.settings_item_highlighted instead. Subclasses provide setItem, and the static inflate
 * and bind methods return the binding class mapped to that layout.
 */
package com.lanrinex.pocid.shared.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lanrinex.pocid.R;
import com.seldezo.ui.settings.root.SettingsItem;

public abstract class SettingsItemHighlightedBinding extends ViewDataBinding {
  @Bindable
  protected SettingsItem mItem;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView title;

  /**
   * The three views are passed in already found in the inflated layout, and _localFieldCount sizes
   * the base class's observer slots.
   */
  protected SettingsItemHighlightedBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView description, ImageView icon, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.description = description;
    this.icon = icon;
    this.title = title;
  }

  public abstract void setItem(@Nullable SettingsItem item);

  @Nullable
  public SettingsItem getItem() {
    return mItem;
  }

  @NonNull
  public static SettingsItemHighlightedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the default DataBindingComponent from DataBindingUtil, which may be null.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static SettingsItemHighlightedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates R.layout.settings_item_highlighted under root, attaching only when attachToRoot is
    // true.
    return ViewDataBinding.<SettingsItemHighlightedBinding>inflateInternal(inflater, R.layout.settings_item_highlighted, root, attachToRoot, component);
  }

  @NonNull
  public static SettingsItemHighlightedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static SettingsItemHighlightedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, so the caller adds the root view itself.
    return ViewDataBinding.<SettingsItemHighlightedBinding>inflateInternal(inflater, R.layout.settings_item_highlighted, null, false, component);
  }

  public static SettingsItemHighlightedBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static SettingsItemHighlightedBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast holds only if view came from a layout mapped to this binding type.
    return (SettingsItemHighlightedBinding)bind(component, view, R.layout.settings_item_highlighted);
  }
}
