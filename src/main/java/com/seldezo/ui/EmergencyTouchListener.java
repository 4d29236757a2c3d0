/*
 * Touch handler that drives the emergency manager's hardware press from an on-screen button.
 * Pressing down starts it with the SCREEN source, and leaving the view or a cancel ends it.
 * Lifting the finger shows a toast unless a press is still pending. It returns false, so the view
 * still handles the touch itself.
 */
package com.seldezo.ui;

import android.view.MotionEvent;
import android.view.View;

import app.text.TextBuilders;
import com.seldezo.client.core.emergency.ButtonSource;
import com.seldezo.client.core.emergency.EmergencyManager;

public final class EmergencyTouchListener implements View.OnTouchListener {
    public final MainActivity activity;
    public final DetailsView host;

    public EmergencyTouchListener(DetailsView detailsView, MainActivity mainActivity) {
        this.host = detailsView;
        this.activity = mainActivity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        DetailsView host = this.host;
        MainActivity context = this.activity;
        EmergencyManager emergencyManager = host.client.getEmergency();
        int action = event.getAction();
        // In MotionEvent, action 0 is ACTION_DOWN, 1 is ACTION_UP, 2 is ACTION_MOVE, 3 is
        // ACTION_CANCEL and 4 is ACTION_OUTSIDE.
        if (action == 0) {
            emergencyManager.onHardwarePress(ButtonSource.SCREEN);
        } else if (action == 1) {
            if (!emergencyManager.isHardwarePressPending()) {
                TextBuilders.showToast("emergency_button_click_toast", context);
            }
        } else if (action == 4 || action == 3) {
            emergencyManager.cancelHardwarePress();
        } else if (action == 2 && (event.getX() < 0.0f || event.getY() < 0.0f || event.getX() >= ((float) view.getWidth()) || event.getY() >= ((float) view.getHeight()))) {
            emergencyManager.cancelHardwarePress();
        }
        return false;
    }
}
