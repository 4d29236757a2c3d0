/*
 * Drives the per-user volume seek bar on the profile screen. Each progress change rewrites the dB
 * label with a locale-formatted number. When the contact has a name, the same value is also sent
 * to the client as that channel's volume. Touch start and stop need no handling.
 */
package com.seldezo.ui;

import android.widget.SeekBar;
import android.widget.TextView;

import com.seldezo.client.core.ClientCore;

import app.text2.Strings;

import java.text.NumberFormat;

class ProfileVolumeListener
implements SeekBar.OnSeekBarChangeListener {
    final ProfileActivity activity;
    final Strings resources;
    final ClientCore client;

    ProfileVolumeListener(ProfileActivity profileActivity, Strings strings, ClientCore clientCore) {
        this.activity = profileActivity;
        this.resources = strings;
        this.client = clientCore;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int n10, boolean bl) {
        // Progress is shifted down by 40, so progress 0 gives -40 and progress 40 gives 0. The
        // label and the client both get the shifted value.
        n10 -= 40;
        TextView textView = this.activity.volumeText;
        String string2 = this.resources.getString("profile_user_volume_db");
        NumberFormat numberFormat = NumberFormat.getInstance();
        textView.setText(string2.replace("%value%", numberFormat.format(n10)));
        String name = this.activity.contact.getName();
        if (name != null) {
            this.client.setChannelVolume(name, n10);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
