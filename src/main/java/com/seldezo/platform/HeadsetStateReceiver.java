/*
 * Tracks the headset's SCO audio state on a BluetoothHeadsetController. On each audio-state
 * broadcast it maps the platform value to a Transport State and stores that on the controller. It
 * then notifies the controller's listeners with the previous state, so the transition can be
 * reported.
 */
package com.seldezo.platform;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldezo.core.bluetooth.Transport.State;

class HeadsetStateReceiver extends BroadcastReceiver {
    final BluetoothHeadsetController manager;

    HeadsetStateReceiver(BluetoothHeadsetController manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, and the stored state stays unchanged.
        if (!"android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED".equals(intent.getAction())) {
            return;
        }
        // Read before the switch, because the controller's field is overwritten below.
        State oldState = this.manager.state;
        State state;
        // A missing extra defaults to STATE_AUDIO_DISCONNECTED and so maps to DISCONNECTED. Any
        // value other than the three STATE_AUDIO_ values maps to UNKNOWN.
        switch (intent.getIntExtra("android.bluetooth.profile.extra.STATE", BluetoothHeadset.STATE_AUDIO_DISCONNECTED)) {
            case BluetoothHeadset.STATE_AUDIO_DISCONNECTED: {
                state = State.DISCONNECTED;
                break;
            }
            case BluetoothHeadset.STATE_AUDIO_CONNECTING: {
                state = State.CONNECTING;
                break;
            }
            case BluetoothHeadset.STATE_AUDIO_CONNECTED: {
                state = State.CONNECTED;
                break;
            }
            default: {
                state = State.UNKNOWN;
                break;
            }
        }
        // The new state is stored before listeners are notified, and the old one travels in the
        // reporter, so both ends of the transition are available when it runs.
        this.manager.state = state;
        this.manager.notifyListeners(new AudioStateChangeReporter(this, oldState), false);
    }

}
