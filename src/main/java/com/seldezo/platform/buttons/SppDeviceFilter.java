/*
 * Scan filter that accepts a single SPP device. It answers Boolean.TRUE only when the ButtonData
 * id equals deviceId, the manager has no button with that id yet, and the manager allows it as a
 * button.
 */
package com.seldezo.platform.buttons;

import app.device.Transform;
import com.seldezo.client.core.Contact;
import com.seldezo.pttbuttons.ButtonData;

public final class SppDeviceFilter implements Transform {
    public final PttButtonManager manager;
    public final String deviceId;

    public SppDeviceFilter(PttButtonManager manager, String deviceId) {
        this.manager = manager;
        this.deviceId = deviceId;
    }

    @Override
    public final Object apply(Object object) {
        // The later cast to Contact means the bridge must hand over objects that are both
        // ButtonData and Contact, or a ClassCastException follows.
        ButtonData button = (ButtonData) object;
        // Adds the device as a button when it matches and is not known yet
        return deviceId.equals(button.getId()) && manager.getButtonById(button.getId()) == null
                ? Boolean.valueOf(manager.isButtonAllowed((Contact) button, true)) : Boolean.FALSE;
    }
}
