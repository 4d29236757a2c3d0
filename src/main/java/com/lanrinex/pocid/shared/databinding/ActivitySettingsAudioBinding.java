/*
 * Declares typed handles to the audio settings views, plus static ways to obtain a binding. Every
 * inflate overload ends in ViewDataBinding.inflateInternal with R.layout.activity_settings_audio.
 * The bind overloads cast whatever the library's bind returns for an existing view. Overloads that
 * take no component supply DataBindingUtil.getDefaultComponent(). A subclass provides the views
 * through the constructor and decides how setModel stores the model.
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
import com.seldezo.ui.SpinnerEx;
import com.seldezo.ui.SwitchEx;
import com.seldezo.ui.settings.audio.AudioSettingsViewModel;

public abstract class ActivitySettingsAudioBinding extends ViewDataBinding {
  @NonNull
  public final SpinnerEx legacyBluetoothSpinner;

  @NonNull
  public final TextView legacyBluetoothTitle;

  @NonNull
  public final SwitchEx noiseSuppressionSwitch;

  @NonNull
  public final SwitchEx playbackAgcSwitch;

  @NonNull
  public final TextView playbackGainLabel;

  @NonNull
  public final SeekBar playbackGainSeekBar;

  @NonNull
  public final TextView playbackTitle;

  @NonNull
  public final SwitchEx recordingAgcSwitch;

  @NonNull
  public final TextView recordingGainLabel;

  @NonNull
  public final SeekBar recordingGainSeekBar;

  @NonNull
  public final TextView recordingTitle;

  @NonNull
  public final SwitchEx smartBluetoothSwitch;

  /**
   * Read back unchanged by getModel, so it is null until a subclass's setModel assigns it.
   */
  @Bindable
  protected AudioSettingsViewModel mModel;

  /**
   * Each view argument is stored in the field of the same name. _localFieldCount goes to
   * ViewDataBinding as the number of observable fields this binding may watch.
   */
  protected ActivitySettingsAudioBinding(Object _bindingComponent, View _root,
      int _localFieldCount, SpinnerEx legacyBluetoothSpinner, TextView legacyBluetoothTitle,
      SwitchEx noiseSuppressionSwitch, SwitchEx playbackAgcSwitch, TextView playbackGainLabel,
      SeekBar playbackGainSeekBar, TextView playbackTitle, SwitchEx recordingAgcSwitch,
      TextView recordingGainLabel, SeekBar recordingGainSeekBar, TextView recordingTitle,
      SwitchEx smartBluetoothSwitch) {
    super(_bindingComponent, _root, _localFieldCount);
    this.legacyBluetoothSpinner = legacyBluetoothSpinner;
    this.legacyBluetoothTitle = legacyBluetoothTitle;
    this.noiseSuppressionSwitch = noiseSuppressionSwitch;
    this.playbackAgcSwitch = playbackAgcSwitch;
    this.playbackGainLabel = playbackGainLabel;
    this.playbackGainSeekBar = playbackGainSeekBar;
    this.playbackTitle = playbackTitle;
    this.recordingAgcSwitch = recordingAgcSwitch;
    this.recordingGainLabel = recordingGainLabel;
    this.recordingGainSeekBar = recordingGainSeekBar;
    this.recordingTitle = recordingTitle;
    this.smartBluetoothSwitch = smartBluetoothSwitch;
  }

  /**
   * Implementations decide what storing a model does; getModel only returns mModel.
   */
  public abstract void setModel(@Nullable AudioSettingsViewModel model);

  @Nullable
  public AudioSettingsViewModel getModel() {
    return mModel;
  }

  @NonNull
  public static ActivitySettingsAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivitySettingsAudioBinding inflate(@NonNull LayoutInflater inflater) {
    // Goes through the parentless overload, which passes a null parent and false for attach. The
    // returned root therefore stands alone until the caller adds it to a hierarchy.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySettingsAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivitySettingsAudioBinding>inflateInternal(inflater, R.layout.activity_settings_audio, null, false, component);
  }

  @NonNull
  @Deprecated
  public static ActivitySettingsAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The same layout id appears in the parentless overload and in bind. All three must name the
    // same layout, or the bindings they return would describe different views.
    return ViewDataBinding.<ActivitySettingsAudioBinding>inflateInternal(inflater, R.layout.activity_settings_audio, root, attachToRoot, component);
  }

  public static ActivitySettingsAudioBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivitySettingsAudioBinding bind(@NonNull View view, @Nullable Object component) {
    // Arguments are reordered to match ViewDataBinding.bind, which takes the component first, and
    // the result is cast to this type.
    return (ActivitySettingsAudioBinding)bind(component, view, R.layout.activity_settings_audio);
  }
}
