package com.lanrinex.pocid.shared.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/**
 * Binding of the landscape activity_location_tracking layout. It holds the same views and binds
 * the view model the same way as the portrait one.
 */
public class ActivityLocationTrackingBindingLandImpl extends ActivityLocationTrackingBindingImpl {

  public ActivityLocationTrackingBindingLandImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
