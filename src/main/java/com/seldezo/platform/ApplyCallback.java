package com.seldezo.platform;

import app.device.Transform;

import com.seldezo.core.bluetooth.Transport.State;
import com.seldezo.core.bluetooth.Transport.Listener;

public final class ApplyCallback implements Transform {
   public final BluetoothHeadsetController controller;
   public final State state;

   public ApplyCallback(BluetoothHeadsetController controller, State state) {
      this.controller = controller;
      this.state = state;
   }

   /**
    * The argument must be a Transport.Listener or the cast throws ClassCastException; the result is
    * always null.
    */
   @Override
   public final Object apply(Object listener) {
      this.controller.sendStateNotificationTo(this.state, (Listener)listener);
      return null;
   }
}
