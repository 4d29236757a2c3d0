/*
 * Gives typed access to the views of the activity_settings_history layout and holds a
 * SettingsHistoryModel for them. The views are a clear button, an error panel with title,
 * description and link texts, three spinners for retention, voice size and image size with their
 * titles, and the scroll container. Every static inflate and bind method ends in ViewDataBinding
 * with the same layout id, and fills in the default binding component when none is given. Each
 * returns a subclass that supplies setModel. The view fields are final and set once, in the
 * constructor.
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
import com.seldezo.ui.ScrollViewEx;
import com.seldezo.ui.SpinnerEx;
import com.seldezo.ui.settings.history.SettingsHistoryModel;

public abstract class ActivitySettingsHistoryBinding extends ViewDataBinding {
  @NonNull
  public final Button clear;

  @NonNull
  public final LinearLayout error;

  @NonNull
  public final TextView errorDescription;

  @NonNull
  public final TextView errorLink;

  @NonNull
  public final TextView errorTitle;

  @NonNull
  public final SpinnerEx imageSize;

  @NonNull
  public final TextView imageSizeTitle;

  @NonNull
  public final SpinnerEx retention;

  @NonNull
  public final TextView retentionInfo;

  @NonNull
  public final TextView retentionTitle;

  @NonNull
  public final ScrollViewEx scroll;

  @NonNull
  public final SpinnerEx voiceSize;

  @NonNull
  public final TextView voiceSizeTitle;

  /**
   * Holds the model last stored by a subclass's setModel; it stays null until then, and getModel
   * returns it unchanged.
   */
  @Bindable
  protected SettingsHistoryModel mModel;

  /**
   * Receives views a subclass has already located and stores each in its field. The view arguments
   * follow the alphabetical order of the field names, not their order in the layout, so a subclass
   * must pass them in exactly this sequence.
   */
  protected ActivitySettingsHistoryBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button clear, LinearLayout error, TextView errorDescription, TextView errorLink,
      TextView errorTitle, SpinnerEx imageSize, TextView imageSizeTitle, SpinnerEx retention,
      TextView retentionInfo, TextView retentionTitle, ScrollViewEx scroll, SpinnerEx voiceSize,
      TextView voiceSizeTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.clear = clear;
    this.error = error;
    this.errorDescription = errorDescription;
    this.errorLink = errorLink;
    this.errorTitle = errorTitle;
    this.imageSize = imageSize;
    this.imageSizeTitle = imageSizeTitle;
    this.retention = retention;
    this.retentionInfo = retentionInfo;
    this.retentionTitle = retentionTitle;
    this.scroll = scroll;
    this.voiceSize = voiceSize;
    this.voiceSizeTitle = voiceSizeTitle;
  }

  /**
   * Left to the subclass; the one shown only writes the value into mModel.
   */
  public abstract void setModel(@Nullable SettingsHistoryModel model);

  @Nullable
  public SettingsHistoryModel getModel() {
    return mModel;
  }

  @NonNull
  public static ActivitySettingsHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and attachToRoot false, using the default component, so the caller
    // must add the returned root view to a hierarchy itself.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivitySettingsHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivitySettingsHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With a non-null root and attachToRoot true, the inflated layout is added to that parent; the
    // layout id fixes which XML is inflated.
    return ViewDataBinding.<ActivitySettingsHistoryBinding>inflateInternal(inflater, R.layout.activity_settings_history, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static ActivitySettingsHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivitySettingsHistoryBinding>inflateInternal(inflater, R.layout.activity_settings_history, null, false, component);
  }

  public static ActivitySettingsHistoryBinding bind(@NonNull View view) {
    // Wraps a view that was already inflated from this layout instead of inflating a new one.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivitySettingsHistoryBinding bind(@NonNull View view, @Nullable Object component) {
    // The result of the general bind call is cast to this type, so the view must have been
    // inflated from activity_settings_history.
    return (ActivitySettingsHistoryBinding)bind(component, view, R.layout.activity_settings_history);
  }
}
