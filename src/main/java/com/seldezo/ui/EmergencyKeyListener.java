/*
 * Key handler that turns the centre and Enter keys into emergency-button input: key down reports a
 * screen press to the emergency manager, and key up shows a hint toast unless a hardware press is
 * still pending.
 */
package com.seldezo.ui;

import android.view.KeyEvent;
import android.view.View;

import com.seldezo.client.core.emergency.ButtonSource;
import com.seldezo.client.core.emergency.EmergencyManager;

import app.text.TextBuilders;

public final class EmergencyKeyListener implements View.OnKeyListener {
    public final DetailsView owner;
    public final MainActivity activity;

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        LoginPanel owner = this.owner;
        MainActivity activity = this.activity;
        // 23 and 66 are KeyEvent.KEYCODE_DPAD_CENTER and KEYCODE_ENTER; action 0 is ACTION_DOWN
        // and 1 is ACTION_UP.
        if (keyCode == 23 || keyCode == 66) {
            EmergencyManager emergency = owner.client.getStatusStore();
            int action = event.getAction();
            if (action == 0) {
                emergency.onHardwarePress(ButtonSource.SCREEN);
            } else if (action == 1 && !emergency.isHardwarePressPending()) {
                TextBuilders.showToast("emergency_button_click_toast", activity);
            }
        }

        // Returning false lets the key event go on to the view's usual handling.
        return false;
    }

    public EmergencyKeyListener(DetailsView owner, MainActivity activity) {
        this.owner = owner;
        this.activity = activity;
    }
}
